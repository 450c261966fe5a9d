/*
 * Binary tree node that pairs a left subtree, an operator and a right subtree. Evaluation is
 * handed entirely to the operator, whose boolean result is boxed as the Object return. The printed
 * form brackets every node, so it shows the grouping the parser chose.
 */
package com.syrorio.shelp.tech.access.smartfilter;

import com.syrorio.shelp.tech.access.smartfilter.exceptions.SFEvaluationException;

public class SFBinaryExpression extends SFExpression {
	
	private SFExpression leftExpression;
	private SFOperator operator;
	private SFExpression rightExpression;
	
	public SFBinaryExpression(SFExpression left, SFOperator op, SFExpression right) {
		leftExpression = left;
		operator = op;
		rightExpression = right;
	}
	
	@Override
	public String toString() {
		return "(" + leftExpression + " " + operator + " " + rightExpression + ")";
	}
	
	@Override
	public Object evaluate(SFVariableProvider provider) throws SFEvaluationException {

		return operator.evaluate(provider, leftExpression, rightExpression);
	}
}
