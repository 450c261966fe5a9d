/*
 * Builds paths for gzipped tech preference files under configuration/techprefs, creating that
 * folder on first use. Each name is prefs_, then the prefix, then the login or the user's ID.
 */
package com.syrorio.shelp.proxy.common;

import com.syrorio.shelp.proxy.config.TechUser;

import java.io.File;

public class TechPrefsFileUtil {
	private static final File PREFS_DIR = new File("configuration", "techprefs");

	public static File getPrefsFile(String login, String prefix) {
		if (!PREFS_DIR.exists()) {
			PREFS_DIR.mkdirs();
		}
		return new File(PREFS_DIR, "prefs_" + prefix + "_" + login + ".txt.gz");
	}

	/** Returns the tech prefs file keyed on the tech's unique ID rather than the login. */
	public static File getPrefsFileV2(TechUser user, String prefix) {
		if (!PREFS_DIR.exists()) {
			PREFS_DIR.mkdirs();
		}
		return new File(PREFS_DIR, "prefs_" + prefix + "_" + user.getUserID() + ".txt.gz");
	}
}
