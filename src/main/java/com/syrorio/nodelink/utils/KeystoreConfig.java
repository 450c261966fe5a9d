package com.syrorio.nodelink.utils;

import java.io.File;
import java.security.KeyStore;
import java.security.cert.Certificate;
import java.security.cert.X509Certificate;
import java.util.Enumeration;

import utils.ssl.KeyStoreUtility;

/**
 * Where the server's SSL keystore is kept and its passwords. The configured keystore is used
 * when its file holds something; otherwise the default (self-signed) keystore, which is always
 * protected by the default password.
 */
public class KeystoreConfig {

	private static final String DEFAULT_PASSWORD = "changeit";

	private File keystoreFile = new File("keystore");
	private File defaultKeystoreFile = new File("keystore_default");
	private String storePassword;
	private String keyPassword;

	public File getKeystoreFile() {
		return keystoreFile;
	}

	public void setKeystoreFile(File f) {
		keystoreFile = f;
	}

	public File getDefaultKeystoreFile() {
		return defaultKeystoreFile;
	}

	public void setDefaultKeystoreFile(File f) {
		defaultKeystoreFile = f;
	}

	public String getDefaultKeystorePassword() {
		return DEFAULT_PASSWORD;
	}

	public void setPasswords(String store, String key) {
		storePassword = store;
		keyPassword = key;
	}

	/**
	 * The store password of the configured keystore (the default password when none is set).
	 */
	public String getKeystoreStorePassword() {
		return storePassword != null ? storePassword : DEFAULT_PASSWORD;
	}

	public String getKeystoreKeyPassword() {
		return keyPassword != null ? keyPassword : getKeystoreStorePassword();
	}

	boolean usingConfiguredKeystore() {
		return keystoreFile.exists() && keystoreFile.length() > 0;
	}

	File getActiveFile() {
		return usingConfiguredKeystore() ? keystoreFile : defaultKeystoreFile;
	}

	String getActiveKeyPassword() {
		return usingConfiguredKeystore() ? getKeystoreKeyPassword() : DEFAULT_PASSWORD;
	}

	/**
	 * The keystore in use: the configured one, or the default one.
	 */
	public KeyStore loadKeystore() throws Exception {
		if (usingConfiguredKeystore()) {
			return KeyStoreUtility.openKeystore(keystoreFile, getKeystoreStorePassword(), getKeystoreKeyPassword());
		}
		return KeyStoreUtility.openKeystore(defaultKeystoreFile, DEFAULT_PASSWORD, DEFAULT_PASSWORD);
	}

	/**
	 * True when the certificate of the keystore in use signs itself (or none can be read).
	 */
	public boolean isSelfSigned() {
		try {
			KeyStore ks = loadKeystore();
			Enumeration<String> aliases = ks.aliases();
			while (aliases.hasMoreElements()) {
				String alias = aliases.nextElement();
				if (ks.isKeyEntry(alias)) {
					Certificate cert = ks.getCertificate(alias);
					return !(cert instanceof X509Certificate) || KeyStoreUtility.isSelfSigned((X509Certificate) cert);
				}
			}
		} catch (Throwable t) {
			t.printStackTrace();
		}
		return true;
	}
}
