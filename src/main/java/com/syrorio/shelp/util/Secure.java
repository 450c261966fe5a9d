package com.syrorio.shelp.util;

/**
 * Tells whether this program runs from a secure jar, whose classes are started through the
 * SecureRunner1 entry class.
 */
public class Secure {
	public static boolean isSecureJar() {
		try {
			Class.forName("SecureRunner1", false, Secure.class.getClassLoader());
			return true;
		} catch (Throwable t) {
			return false;
		}
	}
}
