package com.syrorio.profiles.keysets;

import dortanix.updater.JWLaunchProperties;

public class GroupAccessKeyset {
	public static String ENABLED = "GroupAccess.On";
	public static String CONNECT_ANY = "GroupAccess.ConnectAny";

	/**
	 * Reads the GroupAccess.On launch property. It is false when not set.
	 */
	public static boolean isEnabled() {
		return JWLaunchProperties.getBooleanProperty(ENABLED, false);
	}

	/**
	 * Returns false when the launch property is absent.
	 */
	public static boolean useTrimmedUI() {
		return JWLaunchProperties.getBooleanProperty(ENABLED, false);
	}

	/**
	 * Reads the GroupAccess.ConnectAny launch property: connect straight to any available machine.
	 * It is false when not set.
	 */
	public static boolean connectToAnyAvailable() {
		return JWLaunchProperties.getBooleanProperty(CONNECT_ANY, false);
	}

}
