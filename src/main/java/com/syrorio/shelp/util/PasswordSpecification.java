package com.syrorio.shelp.util;

/**
 * The machine password a technician gives to connect to a password protected machine, kept to
 * connect again with.
 */
public class PasswordSpecification {
	private String password;

	public void setPassword(String password) {
		this.password = password;
	}

	public String getPassword() {
		return password;
	}
}
