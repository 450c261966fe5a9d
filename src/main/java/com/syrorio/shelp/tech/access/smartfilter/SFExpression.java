/*
 * Base of every filter tree node: subclasses compute a raw value, and evaluateAsBoolean coerces
 * that value through SFUtils.toBoolean.
 */
package com.syrorio.shelp.tech.access.smartfilter;

import com.syrorio.shelp.tech.access.smartfilter.exceptions.SFEvaluationException;

public abstract class SFExpression {
	public abstract Object evaluate(SFVariableProvider provider) throws SFEvaluationException;

	public Boolean evaluateAsBoolean(SFVariableProvider aProvider) throws SFEvaluationException {
		Object result = evaluate(aProvider);
		return SFUtils.toBoolean(result);
	}
}
