package com.syrorio.shelp.proxy;

/**
 * A way for a technician to sign in other than with a username and password, such as a single
 * sign-on provider. The login dialog shows one button per option the server offers.
 */
public class LoginOption {
	public final String id;
	public final String name;

	public LoginOption(String id, String name) {
		this.id = id;
		this.name = name;
	}

	/**
	 * The options the server at host:port offers. This server signs technicians in with a
	 * username and password (and its own second factors) only, so there are none.
	 */
	public static LoginOption[] fetchLoginOptions(String host, int port) {
		return new LoginOption[0];
	}
}
