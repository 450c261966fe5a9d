package com.syrorio.shelp.proxy.authentication.ldap;

/**
 * One check made on a signed-in user: the named attribute (an LDAP attribute, an OIDC claim or a
 * RADIUS attribute) must hold the given value. The value may contain macros such as
 * ${Username}, which are replaced before the check.
 */
public class AttributeVerificationRequest
{
	private final String attribute;
	private String value;

	public AttributeVerificationRequest(String attribute, String value)
	{
		this.attribute = attribute;
		this.value = value;
	}

	public String getAttribute()
	{
		return attribute;
	}

	public String getValue()
	{
		return value;
	}

	/**
	 * Replaces each literal occurrence of name in the value. A null value stays null.
	 */
	public void substituteMacro(String name, String value)
	{
		if (this.value != null)
			this.value = this.value.replace(name, value);
	}
}
