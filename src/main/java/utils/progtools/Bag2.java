package utils.progtools;

/**
 * Two values carried together; the fields may be changed in place.
 */
public class Bag2<A, B> {
	public A first;
	public B second;

	public Bag2(A first, B second) {
		this.first = first;
		this.second = second;
	}
}
