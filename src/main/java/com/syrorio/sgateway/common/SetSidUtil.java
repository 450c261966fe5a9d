package com.syrorio.sgateway.common;

import java.io.File;

import dortanix.jwutils.JWSystem;

import utils.ostools.OS;

/**
 * The setsid helper that the service uses on Linux and macOS to start processes in a session of
 * their own. It comes with the auxiliary utilities, which unpack into the app folder without the
 * executable bit.
 */
public class SetSidUtil {

	/**
	 * Marks the helper executable for everyone. Nothing is done on Windows, or when the helper is
	 * not there.
	 */
	public static void setSetSidExecutable() {
		if (OS.isWindows()) return;
		File setsid = new File(JWSystem.getAppFolder(), "setsid");
		if (setsid.exists() && !setsid.setExecutable(true, false)) {
			System.out.println("[SetSidUtil] Unable to make " + setsid + " executable");
		}
	}
}
