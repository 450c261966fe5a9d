package utils.progtools.mutable;

/**
 * A boolean that can be changed in place by whoever holds it.
 */
public class MutableBoolean {
	public boolean value;

	public MutableBoolean() {
	}

	public MutableBoolean(boolean value) {
		this.value = value;
	}
}
