/*
 * Callback that SFValue uses to look up the string value of a variable token.
 */
package com.syrorio.shelp.tech.access.smartfilter;

import com.syrorio.shelp.tech.access.smartfilter.exceptions.SFUnknownVariable;

public interface SFVariableProvider {
	String getValueForSFVariable(String expression) throws SFUnknownVariable;
}
