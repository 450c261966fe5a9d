package com.syrorio.shelp.tech.appprofile;

import dortanix.updater.JWLaunchProperties;

public class AppProfileUtils {

	/** Launch property holding the app profile ID. */
	public static final String SH_APP_PROFILE = "sh_app_profile";
	
	/**
	 * True when the launch property is set and not blank.
	 */
	public static boolean usingAppProfile() {
		return getAppProfileIDorNull()!=null;
	}
	
	/**
	 * True only for strings of at least 24 characters that are all digits; 23 digits gives false,
	 * 24 gives true.
	 */
	public static boolean isAppProfileID(String groupName) {
		if (groupName==null || groupName.length()<24) {
			return false;
		}
		char[] tmp = groupName.toCharArray();
		for (char c : tmp) {
			if (Character.isDigit(c)==false) {
				return false;
			}
		}
		return true;				
	}
	
	/** 
	 * @return Something or null.
	 */
	public static String getAppProfileIDorNull() {
		// Outside a DortaNix launch this is always null; the value is trimmed, and a
		// whitespace-only value counts as absent.
		if (JWLaunchProperties.isDortaNixSetup()) {
			String profileID = JWLaunchProperties.getPropertyPossiblyNull(SH_APP_PROFILE);
			if (profileID!=null) {
				profileID = profileID.trim();
				if (profileID.length()>0) {
					return profileID;
				}
			}
		}
		return null;
	}
	
}
