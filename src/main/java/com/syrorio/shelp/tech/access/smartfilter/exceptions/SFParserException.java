/*
 * Checked exception that carries either a message plus the input index of the error, or a wrapped
 * EmptyStackException, in which case the index stays at zero.
 */
package com.syrorio.shelp.tech.access.smartfilter.exceptions;

import java.util.EmptyStackException;

public class SFParserException extends Exception {

	int indexOfError;

	public SFParserException(String error, int indexOfError) {
		super(error);
		this.indexOfError = indexOfError;
	}
	
	public SFParserException(EmptyStackException es) {
		super(es);
	}

	public int getIndexOfError() {
		return indexOfError;
	}

}
