package utils.swing.cui.types;

/**
 * The value filled out in a field, keyed by the field's label.
 */
public class ResultPair {

	private final String key;
	private String value;

	public ResultPair(String key, String value) {
		this.key = key;
		this.value = value;
	}

	public String getKey() {
		return key;
	}

	public String getValue() {
		return value;
	}

	public void setValue(String value) {
		this.value = value;
	}

	@Override
	public String toString() {
		return key + "=" + value;
	}
}
