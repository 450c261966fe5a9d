/*
 * Evaluation exception whose message is the variable name, which it also keeps in a private field.
 */
package com.syrorio.shelp.tech.access.smartfilter.exceptions;

public class SFUnknownVariable extends SFEvaluationException {
	private final String variable;

	public SFUnknownVariable(String variable) {
		super(variable);
		this.variable = variable;
	}
}
