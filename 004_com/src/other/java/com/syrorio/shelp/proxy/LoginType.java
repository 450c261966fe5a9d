package com.syrorio.shelp.proxy;

public class LoginType {

	/**
	 * Local technician account requires credentials
	 */
	public static final int LOGIN_TYPE_TECH_PASSWORD = 1;
	/**
	 * Group account requires a username / password
	 */
	public static final int LOGIN_TYPE_GROUP_PASSWORD = 2;
	/**
	 * Group account is configured to use LDAP to login
	 */
	public static final int LOGIN_TYPE_GROUP_LDAP = 3;
	/**
	 * Group account is configured to use Radius to login
	 */
	public static final int LOGIN_TYPE_GROUP_RADIUS = 4;
	/**
	 * Group account will require credentials once the available token been consumed
	 */
	public static final int LOGIN_TYPE_SESSION_TOKEN = 5;
	/**
	 * Tech account payloads will not require credentials.
	 */
	public static final int LOGIN_TYPE_NONE = 5;

	
	/**
	 * The default 0 matches none of the LOGIN_TYPE constants above.
	 */
	public int loginType = 0;
}
