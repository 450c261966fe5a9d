package com.syrorio.shelp.tech.appprofile;

import dortanix.updater.JWLaunchProperties;

public class AppProfileUtils {
    public static boolean usingAppProfile() {
        return getAppProfileIDorNull() != null;
    }

    /**
     * Reads the "sh_app_profile" launch property. Returns the trimmed ID, or null when not running
     * under DortaNix, or when the property is unset or blank.
     */
    public static String getAppProfileIDorNull() {
        if ( JWLaunchProperties.isDortaNixSetup() ) {
            String profileID = JWLaunchProperties.getPropertyPossiblyNull( "sh_app_profile" );
            if ( profileID != null ) {
                profileID = profileID.trim();
                if ( profileID.length() > 0 )
                    return profileID;
            }
        }
        return null;
    }
}
