package utils.progtools;

/**
 * Three values carried together; the fields may be changed in place.
 */
public class Bag3<A, B, C> {
	public A first;
	public B second;
	public C third;

	public Bag3(A first, B second, C third) {
		this.first = first;
		this.second = second;
		this.third = third;
	}
}
