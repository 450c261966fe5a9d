/*
 * Active Directory group settings that inherit all LDAP properties and macro substitution and
 * change only the reported provider type.
 */
package com.syrorio.shelp.proxy.config.authentication.group;

import com.syrorio.shelp.proxy.config.authentication.AuthenticationProviderType;

public class ADGroupSettings extends LDAPGroupSettings
{
	public ADGroupSettings()
	{
		
	}

	@Override
	public AuthenticationProviderType getType()
	{
		return AuthenticationProviderType.ACTIVE_DIRECTORY;
	}
}
