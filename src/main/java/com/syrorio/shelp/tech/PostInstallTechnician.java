/*
 * After installation, records the version shortcut; a failure is only printed, so the standard
 * setup exit below still runs.
 */
package com.syrorio.shelp.tech;

import com.syrorio.sdesktop.interfaces.GC;

import dortanix.jwutils.JWInstallApp;

public class PostInstallTechnician {
	public static void main(String[] args) {
		try {
			JWInstallApp.updateVersionShortcutInRegistry(GC.getVersionString());
		} catch (Throwable t) {
			t.printStackTrace();
		}

		JWInstallApp.exitJvm_ContinueAndPerformStandardSetup();
	}
}
