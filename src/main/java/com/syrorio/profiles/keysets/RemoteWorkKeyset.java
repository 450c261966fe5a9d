/*
 * Reads remote-work settings from launch properties: an on/off flag and a token, each looked up by
 * its key below.
 */
package com.syrorio.profiles.keysets;

import dortanix.updater.JWLaunchProperties;

public class RemoteWorkKeyset {

	/**
	 * Both keys are non-final statics, so reassigning one changes every later lookup.
	 */
	public static String ENABLED = "RemoteWork.On";
	public static String TOKEN = "RemoteWork.Token";
	
	public static boolean isRemoteWorkEnabled()
	{
		// Treated as false when the launch property is absent.
		return JWLaunchProperties.getBooleanProperty(ENABLED,false);
	}

	public static String getRemoteWorkToken()
	{
		return JWLaunchProperties.getPropertyPossiblyNull(TOKEN);
	}
}
