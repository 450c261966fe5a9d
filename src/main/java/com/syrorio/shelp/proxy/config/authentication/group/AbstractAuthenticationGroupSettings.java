/*
 * Base for per-provider group settings, holding an optional provider ID and an enabled flag that
 * starts false; subclasses supply the provider type and macro substitution.
 */
package com.syrorio.shelp.proxy.config.authentication.group;

import com.syrorio.shelp.proxy.config.authentication.AuthenticationProviderType;

public abstract class AbstractAuthenticationGroupSettings implements Comparable<AbstractAuthenticationGroupSettings>
{
	public abstract void substituteMacro(String name, String value);
	
	@Override
	public String toString()
	{
		return this.getClass().getSimpleName() + "[" + providerID + "]";
	}
	
	private String providerID;
	private boolean enabled = false;
	
	public AbstractAuthenticationGroupSettings(String providerID)
	{
		this.providerID = providerID;
	}
	
	public String getProviderID()
	{
		return providerID;
	}
	
	public boolean isEnabled()
	{
		return enabled;
	}
	
	public void setEnabled(boolean enabled)
	{
		this.enabled = enabled;
	}
	
	public abstract AuthenticationProviderType getType();

	/**
	 * Settings sort by type first, with a null type first and the rest in enum declaration order.
	 * Within one type they sort by provider ID, null IDs first. So PasswordGroupSettings, whose
	 * type is null, sorts ahead of LDAP settings.
	 */
	@Override
	public int compareTo(AbstractAuthenticationGroupSettings o)
	{
		if (this.getType() == o.getType())
		{
			if (providerID == null && o.providerID == null)
				return 0;
			if (providerID == null)
				return -1;
			if (o.providerID == null)
				return 1;
			return this.providerID.compareTo(o.providerID);
		}
		
		if (this.getType() == null)
			return -1;
		if (o.getType() == null)
			return 1;
		
		return this.getType().compareTo(o.getType());
	}
}
