/*
 * Tree node with one child and an optional operator. With an operator, it delegates evaluation and
 * passes null as the unused right operand. Without one, it acts as a grouping wrapper that returns
 * the child's value.
 */
package com.syrorio.shelp.tech.access.smartfilter;

import com.syrorio.shelp.tech.access.smartfilter.exceptions.SFEvaluationException;

public class SFUnaryExpression extends SFExpression {
	
	private SFExpression expression;
	private final SFOperator operator;
	
	public SFUnaryExpression(SFOperator operator, SFExpression expression) {
		this.expression = expression;
		this.operator = operator;
	}
	
	@Override
	public String toString() {
		if(operator==null) {
			// Binary and unary children already print their own brackets, so wrapping them again
			// would double the brackets.
			if(expression instanceof SFUnaryExpression || expression instanceof SFBinaryExpression) {
				return expression.toString();
			}
			return  "(" + expression + ")";
		}
		return "(" + operator + " " + expression + ")";
	}
	
	@Override
	public Object evaluate(SFVariableProvider provider) throws SFEvaluationException {

		if(operator!=null)
			return operator.evaluate(provider, expression, null);
		
		return expression.evaluate(provider);
	}
}
