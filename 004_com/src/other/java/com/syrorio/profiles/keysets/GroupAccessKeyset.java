package com.syrorio.profiles.keysets;

import dortanix.updater.JWLaunchProperties;

public class GroupAccessKeyset {
	public static String ENABLED = "GroupAccess.On";

	/**
	 * Reads the GroupAccess.On launch property. It is false when not set.
	 */
	public static boolean isEnabled() {
		return JWLaunchProperties.getBooleanProperty(ENABLED, false);
	}

}
