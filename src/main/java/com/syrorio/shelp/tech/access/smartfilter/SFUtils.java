package com.syrorio.shelp.tech.access.smartfilter;

import com.syrorio.shelp.tech.access.smartfilter.exceptions.SFEvaluationException;

/**
 * Converts the values smart filter expressions evaluate to (booleans, numbers, or the text of a
 * token) into the type an operator needs.
 */
public class SFUtils {

	/**
	 * Text is true or false ignoring case, and a number is true when it is not zero.
	 */
	public static Boolean toBoolean(Object value) throws SFEvaluationException {
		if (value instanceof Boolean)
			return (Boolean) value;
		if (value instanceof Number)
			return ((Number) value).doubleValue() != 0;
		if (value != null) {
			String text = value.toString().trim();
			if (text.equalsIgnoreCase("true"))
				return Boolean.TRUE;
			if (text.equalsIgnoreCase("false"))
				return Boolean.FALSE;
		}
		throw new SFEvaluationException("Not a boolean: " + value);
	}

	/**
	 * Text is read as a whole number, or else as a decimal one.
	 */
	public static Number toNumber(Object value) throws SFEvaluationException {
		if (value instanceof Number)
			return (Number) value;
		if (value != null) {
			String text = value.toString().trim();
			try {
				return Long.valueOf(text);
			} catch (NumberFormatException e) {
				try {
					return Double.valueOf(text);
				} catch (NumberFormatException e2) {
					// not a number
				}
			}
		}
		throw new SFEvaluationException("Not a number: " + value);
	}
}
