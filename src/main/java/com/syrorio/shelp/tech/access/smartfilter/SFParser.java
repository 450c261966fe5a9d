/*
 * Turns a filter string into an expression tree by recursive descent over the tokenizer's token
 * list. parse builds a one-shot parser, runs expression() and then requires the next token to be
 * EOF. Finished subtrees pass between methods on a stack: subExpression pushes values, and
 * operator pops a left operand, parses the rest and pushes the combined node. Operators have no
 * precedence and group to the right, so a = 1 AND b = 2 becomes (a = (1 AND (b = 2))); brackets,
 * as in (a = 1) AND (b = 2), give other groupings.
 */
package com.syrorio.shelp.tech.access.smartfilter;

import com.syrorio.shelp.tech.access.smartfilter.exceptions.SFIncompleteExpressionException;
import com.syrorio.shelp.tech.access.smartfilter.exceptions.SFParserException;
import com.syrorio.shelp.tech.access.smartfilter.tokenizer.SFToken;
import com.syrorio.shelp.tech.access.smartfilter.tokenizer.SFTokenizer;

import java.util.EmptyStackException;
import java.util.LinkedList;
import java.util.Stack;

public class SFParser {

	private final LinkedList<SFToken> tokens;
	/**
	 * Lookahead token, kept equal to the head of tokens by popToken.
	 */
	private SFToken nextToken;
	private final Stack<SFExpression> stack = new Stack<>();
	
	private void popToken() {
		tokens.pop();
		nextToken = tokens.peek();
	}
	    
	private SFParser(String s) throws SFParserException {
    	SFTokenizer tokenizer = new SFTokenizer();
    	tokenizer.tokenize(s);
    	tokens = tokenizer.getTokens();
    	// Seeds the lookahead; tokens.get(0) throws if the tokenizer produced no tokens.
    	nextToken = tokens.get(0);
    }
	/**
	 * Parses a string into an expression tree. Throws a 
	 * SFParserException with a somewhat helpful message if it encounters a parsing
	 * error in the string.
	 * 
	 * @param s a query in a textual representation similar to SQL
	 * @return an expression to represent the query
	 * @throws SFParserException
	 */
	public static SFExpression parse(String s) throws SFParserException {
		try {
			SFParser parser = new SFParser(s);
			parser.expression();
			
			// Anything left after a full expression, such as a stray ')' or two values side by
			// side like "a b", is reported at the token's last character, so 'abc' starting at
			// index 4 is reported at 6.
			if(!parser.nextToken.isEOF()) {
				int indexOfOfToken = parser.nextToken.getIndexInString();
				int tokenLength = parser.nextToken.sequence.length();

				switch(parser.nextToken.token) {
				case 101: // variable
					throw new SFParserException("The variable '" + parser.nextToken.sequence + "' is unexpected here", indexOfOfToken + tokenLength - 1);
				case 102: // number
					throw new SFParserException("The number '" + parser.nextToken.sequence + "' is unexpected here", indexOfOfToken + tokenLength - 1);
				default:
					throw new SFParserException("The text '" + parser.nextToken.sequence + "' is unexpected here", indexOfOfToken + tokenLength - 1);
				}
			}
			
			return parser.stack.pop();
		}
		catch(EmptyStackException ex) {
			throw new SFIncompleteExpressionException(ex);
		}
	}
	



	/**
	 * Parses one operand, then, if an operator follows, lets operator() consume it together with
	 * everything to its right.
	 */
	private void expression() throws SFParserException {
		subExpression();
		if(nextToken.isOperator()) {
			operator();
		}
	}
	
	/**
	 * Handles one operand: a bracketed expression, a leading unary operator, or a single value
	 * token. Any other token pushes nothing, leaving callers to detect the missing operand.
	 */
	private void subExpression() throws SFParserException {
		// 1 is an opening bracket, 2 a closing bracket
		if(nextToken.token==1) {
			popToken();
			expression();
			if(nextToken.token!=2) {
				throw new SFParserException("No matching ')' found", nextToken.getIndexInString());
			}
			popToken();
		}
		else if(nextToken.isOperator()) {
			operator();
		}
		else if(nextToken.isValue()) {
			SFValue value = new SFValue(nextToken);
			popToken();
			stack.push(value);

		}
	}
	
	private void operator() throws SFParserException {
		int indexOfOfToken = nextToken.getIndexInString();
		int tokenLength = nextToken.sequence.length();

		if(!nextToken.isOperator()) {
			throw new SFParserException(nextToken + " is not a valid operator", indexOfOfToken + tokenLength -1);
		}
		if(nextToken.isOperator()) {
			// A value on the stack means this operator has a left operand and must be binary;
			// otherwise it starts the expression and must be unary, as in ! a.
			if(stack.size()>0) {
				SFExpression left = stack.pop();				
				SFOperator operator = SFOperator.getOperator(nextToken);
				
				if(operator.isUnary()) {
					throw new SFParserException("Operator " + nextToken + " cannot operate on multiple expressions", indexOfOfToken + tokenLength -1);
				}
				
				popToken();
				// The whole remainder is parsed as the right operand, which is what makes chains
				// group to the right.
				expression();
				
				if(stack.size()==0) {
					throw new SFParserException("Additional expression expected", indexOfOfToken + tokenLength -1);
				}

				SFExpression right = stack.pop();
				stack.push(new SFBinaryExpression(left, operator, right));
			}
			else {
				SFOperator operator = SFOperator.getOperator(nextToken);
				if(!operator.isUnary()) {
					throw new SFParserException("Operator " + nextToken + " requires an additional expression", indexOfOfToken + tokenLength -1);
				}
				popToken();
				expression();
				if(stack.size()==0) {
					throw new SFParserException("Additional expression expected", indexOfOfToken + tokenLength -1);
				}

				SFExpression right = stack.pop();				
				stack.push(new SFUnaryExpression(operator, right));
			}
		}
	}
}
