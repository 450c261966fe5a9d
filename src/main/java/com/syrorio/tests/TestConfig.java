package com.syrorio.tests;

import dortanix.updater.JWLaunchProperties;

/**
 * Settings of a test run, given as launch properties (the P_... and TEST_... keys). Outside a
 * test every key reads as unset.
 */
public class TestConfig {

	/**
	 * The value, or "" when the key is not set.
	 */
	public static String getString(String key) {
		return JWLaunchProperties.getProperty(key);
	}

	/**
	 * True for "true", "yes" or "1"; false when the key is not set.
	 */
	public static boolean getBoolean(String key) {
		return JWLaunchProperties.getBooleanProperty(key, false);
	}

	/**
	 * The number, or 0 when the key is not set or not a number.
	 */
	public static int getInt(String key) {
		try {
			return Integer.parseInt(getString(key).trim());
		} catch (NumberFormatException x) {
			return 0;
		}
	}
}
