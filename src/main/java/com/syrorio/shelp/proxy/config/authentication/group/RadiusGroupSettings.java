/*
 * RADIUS group settings with no provider ID, holding attribute verification requests that are set
 * together with the enabled flag and rewritten in place by macro substitution.
 */
package com.syrorio.shelp.proxy.config.authentication.group;

import com.syrorio.shelp.proxy.authentication.ldap.AttributeVerificationRequest;
import com.syrorio.shelp.proxy.config.authentication.AuthenticationProviderType;

public class RadiusGroupSettings extends AbstractAuthenticationGroupSettings
{
	private AttributeVerificationRequest[] verificationSet;
	
	public RadiusGroupSettings()
	{
		super(null);
	}
	
	public boolean isDefault()
	{
		// Settings that are disabled and have a null or empty verification array count as default.
		return !isEnabled() && (verificationSet == null || verificationSet.length == 0);
	}
	
	@Override
	public AuthenticationProviderType getType()
	{
		return AuthenticationProviderType.RADIUS;
	}
	
	@Override
	public void substituteMacro(String name, String value)
	{
		if (verificationSet != null)
			for (AttributeVerificationRequest t : verificationSet)
				t.substituteMacro(name, value);
	}
	
	public AttributeVerificationRequest[] getVerificationSet()
	{
		return verificationSet;
	}
	
	/**
	 * The array is kept as given, not copied, and may be null.
	 */
	public void set(boolean enabled, AttributeVerificationRequest[] radiusVerifications)
	{
		setEnabled(enabled);
		this.verificationSet = radiusVerifications;
	}
}
