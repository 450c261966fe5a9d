/*
 * Holds a string key/value pair. Two pairs are equal when both key and value match through
 * StringUtil.equalSafe, but ordering compares keys only. substituteMacro rewrites every occurrence
 * of a token in both parts.
 */
package utils.progtools.tuples;

import utils.string.StringUtil;

public class StringKeyValue extends KeyValue<String, String> implements Comparable<StringKeyValue> {
	public StringKeyValue(String key, String value) {
		super(key, value);
	}

	@Override
	public boolean equals(Object o) {
		if (o instanceof StringKeyValue) {
			StringKeyValue kv = (StringKeyValue) o;
			return StringUtil.equalSafe(key, kv.key) 
					&& StringUtil.equalSafe(value, kv.value);
		}

		return false;
	}

	@Override
	public String toString() {
		return key + "=" + value;
	}

	@Override
	public int compareTo(StringKeyValue o) {
		// A null key on this side makes this call throw NullPointerException.
		return key.compareTo(o.key);
	}

	public void substituteMacro(String key, String replacement) {
		if (this.key != null) {
			this.key = this.key.replace(key, replacement);
		}
		if (value != null) {
			// Here key is the parameter, not the field, which the previous step may already have
			// rewritten.
			value = value.replace(key, replacement);
		}
	}
}
