/*
 * Adds a public Integer op field to a string key/value pair.
 */
package utils.progtools.tuples;

public class StringKeyOpValue extends StringKeyValue {
	public Integer op;

	public StringKeyOpValue(String key, Integer op, String value) {
		super(key, value);
		this.op = op;
	}
}
