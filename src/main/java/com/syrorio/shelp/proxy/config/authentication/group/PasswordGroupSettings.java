/*
 * Group settings guarded by a lazily hashed group password, with no provider ID and a null
 * provider type.
 */
package com.syrorio.shelp.proxy.config.authentication.group;

import com.syrorio.shelp.proxy.config.LazyHashPassword;
import com.syrorio.shelp.proxy.config.authentication.AuthenticationProviderType;

public class PasswordGroupSettings extends AbstractAuthenticationGroupSettings
{
	/**
	 * Starts as a password object built from null rather than a null reference; setPassword does
	 * the same for null input, so getPassword never returns null.
	 */
	private LazyHashPassword groupHashPassword = LazyHashPassword.createWithNewPassword(null);
	
	public PasswordGroupSettings()
	{
		super(null);
	}

	public LazyHashPassword getPassword()
	{
		return groupHashPassword;
	}
	
	public boolean isDefault()
	{
		return !isEnabled() && (groupHashPassword == null || groupHashPassword.isNull());
	}
	
	public void setPassword(LazyHashPassword password)
	{
		if (password == null)
			this.groupHashPassword = LazyHashPassword.createWithNewPassword(null);
		else
			this.groupHashPassword = password;
	}

	/**
	 * The null type makes these settings sort before every typed group in compareTo.
	 */
	@Override
	public AuthenticationProviderType getType()
	{
		return null;
	}

	@Override
	public void substituteMacro(String name, String value)
	{
		// Do Nothing
	}
}
