/*
 * OIDC group settings keyed by provider ID, holding an array of attribute verification requests
 * that is set together with the enabled flag.
 */
package com.syrorio.shelp.proxy.config.authentication.group;

import com.syrorio.shelp.proxy.authentication.ldap.AttributeVerificationRequest;
import com.syrorio.shelp.proxy.config.authentication.AuthenticationProviderType;

public class OIDCGroupSettings extends AbstractAuthenticationGroupSettings
{
	private AttributeVerificationRequest[] verificationSet;
	
	public OIDCGroupSettings(String providerID)
	{
		super(providerID);
	}
	
	public boolean isDefault()
	{
		// A null array and an empty one both mean no verifications, so disabled settings with
		// either count as default.
		return !isEnabled() && (verificationSet == null || verificationSet.length == 0);
	}
	
	@Override
	public AuthenticationProviderType getType()
	{
		return AuthenticationProviderType.OIDC;
	}
	
	public AttributeVerificationRequest[] getVerificationSet()
	{
		return verificationSet;
	}
	
	/**
	 * Stores the given array itself, so macro substitution later rewrites the caller's request
	 * objects in place.
	 */
	public void set(boolean enabled, AttributeVerificationRequest[] verificationSet)
	{
		setEnabled(enabled);
		this.verificationSet = verificationSet;
	}

	@Override
	public void substituteMacro(String name, String value)
	{
		if (verificationSet != null)
			for (AttributeVerificationRequest t : verificationSet)
				t.substituteMacro(name, value);
	}
}
