/*
 * Holds a password either as a stored salted hash or as new plain text that is hashed only when
 * the hash is first requested, then cached. Checking a candidate uses the hash when one exists and
 * otherwise compares against the plain text directly.
 */
package com.syrorio.shelp.proxy.config;

import bcutil.SaltedHashPasswordUtil;

import java.io.IOException;

public class LazyHashPassword {
	private String saltedHashPassword = null;
	private String originalPassword = null;
	
	public LazyHashPassword(String saltedHashPassword) {
		this.saltedHashPassword = saltedHashPassword;
	}
	
	private LazyHashPassword() {
		//create an empty lazyhashpassword so that we can hash the password
	}
	
	public static LazyHashPassword createWithNewPassword(String originalPassword) {
		LazyHashPassword password = new LazyHashPassword();
		password.originalPassword = originalPassword;
		return password;
	}
	
	public boolean isNull() {
		return saltedHashPassword == null && originalPassword == null;
	}
	public String getHashedPassword() {
		if (isNull()) return null;
		if (saltedHashPassword != null) return saltedHashPassword;
		
		try {
			saltedHashPassword = SaltedHashPasswordUtil.hashPassword(originalPassword);
		} catch (IOException e) {
			// On failure the hash stays null, so the next call tries hashing again.
			e.printStackTrace();
			return null;
		}
		
		return saltedHashPassword;
	}
	
	public boolean matches(String potentialPassword) {
		if (potentialPassword == null) return false;
		if (isNull()) return false;
		if (saltedHashPassword != null) {
			try {
				return SaltedHashPasswordUtil.checkHashMatchesPassword(saltedHashPassword, potentialPassword);
			} catch (IOException e) {
				e.printStackTrace();
				return false;
			}
		} else {
			return potentialPassword.equals(originalPassword);
		}
	}
	
	public void setOriginalPassword(String originalPassword) {
		// A null or different value always discards the cached hash so it is recomputed from the
		// new text, while setting the same text keeps the hash.
		if (originalPassword == null || this.originalPassword == null || !this.originalPassword.equals(originalPassword)) {
			this.originalPassword = originalPassword;
			saltedHashPassword = null;
		}
	}
}
