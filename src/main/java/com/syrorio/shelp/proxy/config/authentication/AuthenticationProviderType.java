package com.syrorio.shelp.proxy.config.authentication;

/**
 * The kinds of external sign-in a technician group can use; groups sort in this order.
 */
public enum AuthenticationProviderType {
	ACTIVE_DIRECTORY,
	LDAP,
	RADIUS,
	OIDC,
	OIDC_AZURE
}
