/*
 * Parser exception that wraps an EmptyStackException as its cause, which leaves the error index at
 * zero.
 */
package com.syrorio.shelp.tech.access.smartfilter.exceptions;

import java.util.EmptyStackException;

public class SFIncompleteExpressionException extends SFParserException {

	public SFIncompleteExpressionException(EmptyStackException es) {
		super(es);
	}

}
