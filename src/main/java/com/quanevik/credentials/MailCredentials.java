package com.quanevik.credentials;

/**
 * The account an Emailer sends with.
 */
public class MailCredentials {

	private final String username;
	private final String password;
	private final String sendingAddress;

	public MailCredentials(String username, String password, String sendingAddress) {
		this.username = username;
		this.password = password;
		this.sendingAddress = sendingAddress;
	}

	public String getUsername() {
		return username;
	}

	public String getPassword() {
		return password;
	}

	public String getSendingAddress() {
		return sendingAddress;
	}
}
