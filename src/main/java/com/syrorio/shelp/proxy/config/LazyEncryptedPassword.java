package com.syrorio.shelp.proxy.config;

import java.io.IOException;

/**
 * This class encrypts and decrypts its password when necessary. Allows
 * for easy loading of old config files and updating them to the new encryption
 * when necessary
 */
public class LazyEncryptedPassword {
	private boolean isNull = false;
	private String decryptedPassword = null;
	private String encryptedPassword = null;
	private boolean isLegacy = false;
	
	public LazyEncryptedPassword(String encryptedPassword, boolean isLegacy) {
		this.encryptedPassword = encryptedPassword;
		this.isLegacy = isLegacy;
	}
	public LazyEncryptedPassword(String decryptedPassword) {
		this.decryptedPassword = decryptedPassword;
	}
	
	public boolean isNull() {
		return decryptedPassword == null && encryptedPassword == null;
	}
	
	/**
	 * Attempts to provide the encrypted password if it exists. Otherwise encrypts the decrypted
	 * password and returns that
	 * @return The encrypted password
	 */
	public String getEncryptedPassword() {
		// A legacy value is only upgraded once getDecryptedPassword has filled in the plain text.
		// Until then this returns null.
		if (!isLegacy && encryptedPassword != null) return encryptedPassword;
		if (decryptedPassword == null) return null;
		
		// Re-encrypting with v2 clears the legacy flag, so later calls return the cached v2 value.
		encryptedPassword = ServerConfig.encryptPassv2(decryptedPassword);
		isLegacy = false;
		return encryptedPassword;
	}
	public String getDecryptedPassword() {
		if (isNull) return null;
		
		if (decryptedPassword == null) {
			if (encryptedPassword == null) return null;
			
			try {
				if (isLegacy) decryptedPassword = ServerConfig.decryptPass_legacy(encryptedPassword);
				else decryptedPassword = ServerConfig.decryptPassv2(encryptedPassword);
			}catch(IOException ex) {
				ex.printStackTrace();
				// A failed decryption is remembered, so later calls return null without trying
				// again.
				isNull = true;
			}
		}
		
		return decryptedPassword;
	}
	
	public void setDecryptedPassword(String decryptedPassword) {
		// Setting the same non-null value keeps the cached encrypted form. Any change drops it so
		// it is re-encrypted with v2 on demand.
		if (decryptedPassword == null || this.decryptedPassword == null || !this.decryptedPassword.equals(decryptedPassword)) {
			this.decryptedPassword = decryptedPassword;
			encryptedPassword = null;
			isLegacy = false;
		}
	}
	
	public boolean matches(String decryptedPassword) {
		if (decryptedPassword == null || getDecryptedPassword() == null) return false;
		
		return getDecryptedPassword().equals(decryptedPassword);
	}
}
