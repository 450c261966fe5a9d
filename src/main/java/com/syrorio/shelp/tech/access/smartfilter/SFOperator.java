/*
 * Defines the comparison and logical operators of the filter language and maps tokenizer ids to
 * fresh operator instances. The parser gets an operator from getOperator and asks isUnary how many
 * operands to attach. It then stores the operator in an SFBinaryExpression or SFUnaryExpression,
 * and those nodes later call the three-argument evaluate with their subtrees. Each operator
 * evaluates its operands itself, then compares them with the shared equals/contains helpers or
 * converts them through SFUtils to numbers or booleans. toString returns the symbol, so a tree
 * prints back in source form.
 */
package com.syrorio.shelp.tech.access.smartfilter;

import com.syrorio.shelp.tech.access.smartfilter.exceptions.SFEvaluationException;
import com.syrorio.shelp.tech.access.smartfilter.exceptions.SFParserException;
import com.syrorio.shelp.tech.access.smartfilter.tokenizer.SFToken;

public abstract class SFOperator extends SFExpression {

	/**
	 * Symbols are listed in the same order as token ids 10 to 20 handled by getOperator, and each
	 * nested class's OP or OP_EQ matches its entry.
	 */
	public static final String[] OPERATOR_SYMBOLS = {"=","!=","AND","OR","<",">","<=",">=", "contains", "!contains", "!"};
	
	/**
	 * Returns a new instance on every call, so operators share no state; an id outside 10 to 20 is
	 * reported as a parser error at the token's position.
	 */
	public static SFOperator getOperator(SFToken token) throws SFParserException {
		// Operator token ids 10 to 20 follow the order of OPERATOR_SYMBOLS
		switch(token.token) {
		
		case 10:
			return new SFEquals();
		case 11:
			return new SFNotEquals();
		case 12:
			return new SFAnd();
		case 13:
			return new SFOr();
		case 14:
			return new SFLessThan(false);
		case 15:
			return new SFGreaterThan(false);
		case 16:
			return new SFLessThan(true);
		case 17:
			return new SFGreaterThan(true);
		case 18:
			return new SFContains();
		case 19:
			return new SFNotContains();
		case 20:
			return new SFNot();
		}
		throw new SFParserException("Unknown operator " + token.sequence, token.getIndexInString());
	}
	
	/**
	 * Private, so only the nested operator classes below can extend this type; they are the full
	 * set getOperator can return.
	 */
	private SFOperator() {}
	
	/**
	 * Operators are not evaluated as standalone nodes: this single-argument form yields null, and
	 * real evaluation goes through the three-argument overload.
	 */
	@Override
	public Object evaluate(SFVariableProvider provider) {
		return null;
	}
		
	/**
	 * Compares as text: non-strings go through String.valueOf, so contains(12345, 34) checks
	 * "12345".contains("34") and is true, and a null operand becomes the text "null".
	 */
	boolean contains(Object o1, Object o2) {
		
		String left;
		String right;
		if(o1 instanceof String)
			left = (String) o1;
		else 
			left = String.valueOf(o1);
		if(o2 instanceof String) 
			right = (String) o2;
		else {
			right = String.valueOf(o2);
		}
		return left.contains(right);
	}
	
	/**
	 * Same-type checks come first and only mixed types reach the text fallback, so equals(5L, "5")
	 * is true, while an Integer 1 against a Long 1 is false because Number.equals also compares
	 * the boxed type.
	 */
	boolean equals(Object o1, Object o2) {
		
		// If two values are both numbers, use the Java numeric equality operator
		if(o1 instanceof Number && o2 instanceof Number) {
			return o1.equals(o2);
		}
		
		// If two values are both booleans, use the Java boolean equality operator
		if(o1 instanceof Boolean && o2 instanceof Boolean) {
			return o1.equals(o2);
		}
		
		// If two values are both strings, use the Java string equality operator
		if(o1 instanceof String && o2 instanceof String) {
			return o1.equals(o2);
		}
		
		// If both values are null, they are equal
		if(o1==null && o2==null) {
			return true;
		}
		
		// If either value (but not both values) is null
		if(o1==null ^ o2==null) {
			return false;					
		}

		
		// Fall back on just a string equality - if the values are not of the
		// same type, convert them to strings and compare the strings.
		return o1.toString().equals(o2.toString());
	}
	
	/**
	 * Called by the expression nodes with their parsed subtrees; unary operators receive null as
	 * right.
	 */
	public abstract boolean evaluate(SFVariableProvider provider, SFExpression left, SFExpression right) throws SFEvaluationException;
	/**
	 * The parser uses this to reject a unary operator after a left operand and a binary operator
	 * at the start of an expression.
	 */
	public abstract boolean isUnary();

	public static class SFContains extends SFOperator {

		@Override
		public String toString() {
			return OP;
		}
		public static String OP = "contains";

		
		@Override
		public boolean evaluate(SFVariableProvider provider, SFExpression left, SFExpression right) throws SFEvaluationException {
			// Both operands are evaluated before comparing, so a failed variable lookup on either
			// side propagates.
			Object leftResult = left.evaluate(provider);			
			Object rightResult = right.evaluate(provider);

			return contains(leftResult, rightResult);
			
		}
		
		@Override
		public boolean isUnary() { return false; }
	}

	public static class SFNotContains extends SFOperator {

		@Override
		public String toString() {
			return OP;
		}
		public static String OP = "!contains";

		
		@Override
		public boolean evaluate(SFVariableProvider provider, SFExpression left, SFExpression right) throws SFEvaluationException {
			Object leftResult = left.evaluate(provider);			
			Object rightResult = right.evaluate(provider);

			// Plain negation of contains: "abc" !contains "d" is true.
			return !contains(leftResult, rightResult);
			
		}
		
		@Override
		public boolean isUnary() { return false; }
	}

	
	public static class SFEquals extends SFOperator {
		@Override
		public String toString() {
			return OP;
		}
		public static String OP = "=";

		
		@Override
		public boolean evaluate(SFVariableProvider provider, SFExpression left, SFExpression right) throws SFEvaluationException {
			Object leftResult = left.evaluate(provider);			
			Object rightResult = right.evaluate(provider);

			return equals(leftResult, rightResult);
		}
		
		@Override
		public boolean isUnary() { return false; }
	}

	public static class SFNotEquals extends SFOperator {
		@Override
		public String toString() {
			return OP;
		}
		public static String OP = "!=";

		
		@Override
		public boolean evaluate(SFVariableProvider provider, SFExpression left, SFExpression right) throws SFEvaluationException {
			Object leftResult = left.evaluate(provider);			
			Object rightResult = right.evaluate(provider);

			return !equals(leftResult, rightResult);
			
		}
		
		@Override
		public boolean isUnary() { return false; }
	}

	public static class SFLessThan extends SFOperator {
		/**
		 * True for <= and false for <, fixed at construction by getOperator for ids 16 and 14.
		 */
		private final boolean includeEquals;
		
		public SFLessThan(boolean equals) {
			super();
			includeEquals = equals;
		}
		@Override
		public String toString() {
			if(includeEquals)
				return OP_EQ;
			return OP;
		}
		public static String OP = "<";
		public static String OP_EQ = "<=";

		
		@Override
		public boolean evaluate(SFVariableProvider provider, SFExpression left, SFExpression right) throws SFEvaluationException {
			Object leftResult = left.evaluate(provider);			
			Object rightResult = right.evaluate(provider);

			// Both converted operands are compared by doubleValue; with includeEquals, 2 <= 2 is
			// true, and without it the result is false.
			Number leftValue = SFUtils.toNumber(leftResult);
			Number rightValue = SFUtils.toNumber(rightResult);
			if(includeEquals)
				return leftValue.doubleValue() <= rightValue.doubleValue();
			else
				return leftValue.doubleValue() < rightValue.doubleValue();					
		}
		
		@Override
		public boolean isUnary() { return false; }
	}

	public static class SFGreaterThan extends SFOperator {
		private final boolean includeEquals;
		
		public SFGreaterThan(boolean equals) {
			super();
			includeEquals = equals;
		}
		@Override
		public String toString() {
			if(includeEquals)
				return OP_EQ;
			return OP;
		}
		public static String OP = ">";
		public static String OP_EQ = ">=";
		
		@Override
		public boolean evaluate(SFVariableProvider provider, SFExpression left, SFExpression right) throws SFEvaluationException {
			Object leftResult = left.evaluate(provider);			
			Object rightResult = right.evaluate(provider);
		
			Number leftValue = SFUtils.toNumber(leftResult);
			Number rightValue = SFUtils.toNumber(rightResult);
			// Mirrors SFLessThan: >= when includeEquals is set, otherwise strict >.
			if(includeEquals)
				return leftValue.doubleValue() >= rightValue.doubleValue();
			else
				return leftValue.doubleValue() > rightValue.doubleValue();			
			
		}
		
		@Override
		public boolean isUnary() { return false; }
	}
	
	public static class SFAnd extends SFOperator {
		
		public static String OP = "AND";
		
		@Override
		public String toString() {
			return OP;
		}
		
		@Override
		public boolean evaluate(SFVariableProvider provider, SFExpression left, SFExpression right) throws SFEvaluationException {
			// Both sides are evaluated even when the left is false, so a failing right operand
			// still throws.
			Object leftResult = left.evaluate(provider);
			Object rightResult = right.evaluate(provider);
			
			Boolean leftValue = SFUtils.toBoolean(leftResult);
			Boolean rightValue = SFUtils.toBoolean(rightResult);
			return leftValue && rightValue;			
		}
		
		@Override
		public boolean isUnary() { return false; }
	}
	public static class SFOr extends SFOperator {
		
		public static String OP = "OR";
		
		@Override
		public String toString() {
			return OP;
		}
		@Override
		public boolean evaluate(SFVariableProvider provider, SFExpression left, SFExpression right) throws SFEvaluationException {
			Object leftResult = left.evaluate(provider);
			// As with AND there is no short-circuit: the right operand is evaluated even when the
			// left is already true.
			Object rightResult = right.evaluate(provider);
			
			Boolean leftValue = SFUtils.toBoolean(leftResult);
			Boolean rightValue = SFUtils.toBoolean(rightResult);
			return leftValue || rightValue;			
		}
		
		@Override
		public boolean isUnary() { return false; }
	}
	
	public static class SFNot extends SFOperator {
		
		public static String OP = "!";
		
		@Override
		public String toString() {
			return OP;
		}
		@Override
		public boolean evaluate(SFVariableProvider provider, SFExpression left, SFExpression right) throws SFEvaluationException {
			// Only the left operand is used; SFUnaryExpression passes null as right.
			Object leftResult = left.evaluate(provider);
			
			Boolean leftValue = SFUtils.toBoolean(leftResult);
			return !leftValue;			
		}
		
		@Override
		public boolean isUnary() { return true; }
	}
}
