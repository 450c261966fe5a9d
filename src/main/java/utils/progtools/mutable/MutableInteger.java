package utils.progtools.mutable;

/**
 * An int that can be changed in place, for example a counter held in a map.
 */
public class MutableInteger {
	public int value;

	public MutableInteger(int value) {
		this.value = value;
	}

	public void increment() {
		value++;
	}

	public int getValue() {
		return value;
	}
}
