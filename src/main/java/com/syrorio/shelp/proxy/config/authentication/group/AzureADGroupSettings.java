/*
 * OIDC group settings for the Azure AD provider type; the verification set, isDefault and macro
 * substitution come unchanged from OIDCGroupSettings.
 */
package com.syrorio.shelp.proxy.config.authentication.group;

import com.syrorio.shelp.proxy.config.authentication.AuthenticationProviderType;

public class AzureADGroupSettings extends OIDCGroupSettings
{
	public AzureADGroupSettings(String providerID)
	{
		super(providerID);
	}

	@Override
	public AuthenticationProviderType getType()
	{
		return AuthenticationProviderType.OIDC_AZURE;
	}
}
