/*
 * Leaf node holding one token. It evaluates to the token's literal text, or, for a variable token
 * when a provider is given, to the provider's string value. With a null provider, a variable
 * yields its own name.
 */
package com.syrorio.shelp.tech.access.smartfilter;

import com.syrorio.shelp.tech.access.smartfilter.exceptions.SFUnknownVariable;
import com.syrorio.shelp.tech.access.smartfilter.tokenizer.SFToken;

public class SFValue extends SFExpression {

	private final SFToken token;
	
	public SFValue(SFToken token) {
		this.token = token;
	}
	
	@Override
	public String toString() {
		return token.toString();
	}
	
	@Override
	public Object evaluate(SFVariableProvider provider) throws SFUnknownVariable {
		// 101 marks a variable token
		if(provider==null || token.token != 101)
			return token.sequence;
		else
			return provider.getValueForSFVariable(token.sequence);
	}
}
