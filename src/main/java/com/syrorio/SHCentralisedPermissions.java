/*
 * Applies JWGenericOS.set755 to a config file, a service launcher and a restricted folder, and
 * does nothing for null. The config call passes false, and the other two pass true.
 */
package com.syrorio;

import java.io.File;
import java.io.IOException;

import dortanix.jwutils.JWGenericOS;

public class SHCentralisedPermissions {

    public static void setPermissionsForSGConfig(File configFile) throws IOException {
        if(configFile == null) {
            return;
        }
        JWGenericOS.set755(configFile, false);
    }

    public static void setPermissionsForSGServiceLauncher(File launcher) throws IOException {
        if(launcher == null) {
            return;
        }
        JWGenericOS.set755(launcher, true);
    }

    public static void setPermissionsForRestrictedFolder(File restricted) throws IOException {
        if(restricted == null) {
            return;
        }
        JWGenericOS.set755(restricted, true);
    }

}
