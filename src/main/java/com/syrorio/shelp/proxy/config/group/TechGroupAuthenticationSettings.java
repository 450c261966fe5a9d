package com.syrorio.shelp.proxy.config.group;

/**
 * The second factors a technician group asks for at sign-in.
 */
public interface TechGroupAuthenticationSettings {
	/** A code sent by email. */
	public boolean isMultiTierEmail();

	/** A code from an authenticator app. */
	public boolean isMultiTierApp();
}
