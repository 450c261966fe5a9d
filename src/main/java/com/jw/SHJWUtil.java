package com.jw;

import dortanix.jwutils.JWSystem;

/**
 * The protocol the apps talk to the server with: the one of the update URL they were launched with.
 */
public class SHJWUtil {

    /**
     * @return "https" or "http"
     */
    public static String getUpdateURLProtocol() {
        return isSSL() ? "https" : "http";
    }

    public static boolean isSSL() {
        return JWSystem.getUpdateURL().trim().toLowerCase().startsWith("https:");
    }
}
