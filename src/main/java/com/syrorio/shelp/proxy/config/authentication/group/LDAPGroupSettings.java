/*
 * LDAP group settings with no provider ID, wrapping one mutable LDAPProperties that callers change
 * through getLDAPProperties.
 */
package com.syrorio.shelp.proxy.config.authentication.group;

import com.syrorio.shelp.proxy.authentication.ldap.AttributeVerificationRequest;
import com.syrorio.utils.authentication.LDAPProperties;
import com.syrorio.shelp.proxy.config.authentication.AuthenticationProviderType;

public class LDAPGroupSettings extends AbstractAuthenticationGroupSettings
{
	private LDAPProperties ldapProperties = new LDAPProperties();
	
	public LDAPGroupSettings()
	{
		super(null);
	}

	/**
	 * Counts as default only when disabled and the LDAP properties also report their default
	 * state.
	 */
	public boolean isDefault()
	{
		return !isEnabled() && ldapProperties.isDefault();
	}
	
	@Override
	public AuthenticationProviderType getType()
	{
		return AuthenticationProviderType.LDAP;
	}
	
	/**
	 * Replaces each occurrence of name with value in the filter and in every attribute filter,
	 * skipping whichever is null; the properties object is changed in place, not copied.
	 */
	@Override
	public void substituteMacro(String name, String value)
	{
		if (ldapProperties.filter != null)
			ldapProperties.filter = ldapProperties.filter.replace(name, value);
		if (ldapProperties.attributeFilters != null)
			for (AttributeVerificationRequest t : ldapProperties.attributeFilters)
				t.substituteMacro(name, value);
	}

	public LDAPProperties getLDAPProperties()
	{
		return ldapProperties;
	}
}
