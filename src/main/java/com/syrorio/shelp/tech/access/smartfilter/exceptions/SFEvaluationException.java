/*
 * Checked exception whose message is the reason string given to the constructor.
 */
package com.syrorio.shelp.tech.access.smartfilter.exceptions;

public class SFEvaluationException extends Exception {
	public SFEvaluationException(String reason) {
		super(reason);
	}
}
