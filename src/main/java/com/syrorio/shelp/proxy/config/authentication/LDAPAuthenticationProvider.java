package com.syrorio.shelp.proxy.config.authentication;

/**
 * An LDAP directory, or an Active Directory, that technicians sign in through: where it is, how
 * the server binds to it, and the attributes that name users and group members.
 */
public class LDAPAuthenticationProvider extends AuthenticationProvider
{
	public String hostname = "";
	public int port = 389;
	public String authentication = "simple";
	public boolean ssl;
	public String username = "";
	public String password = "";
	public boolean followLinks;
	public String groupClass = "group";
	public String loginAttribute = "sAMAccountName";
	public String memberAttribute = "member";

	public LDAPAuthenticationProvider(String id, String name, boolean enabled, boolean activeDirectory)
	{
		super(id, name, enabled, activeDirectory ? AuthenticationProviderType.ACTIVE_DIRECTORY : AuthenticationProviderType.LDAP);
	}

	public boolean isActiveDirectory()
	{
		return getType() == AuthenticationProviderType.ACTIVE_DIRECTORY;
	}
}
