package com.syrorio.shelp.tech.admin.subsections.serversettings;

/**
 * Helpers for the SSL certificate settings.
 */
public class SSLUtil {

    /**
     * Makes a name safe to put into a certificate's distinguished name (as "O=name" in the
     * keytool -dname list): the characters that separate or quote its parts are dropped and the
     * rest is trimmed. For example "Acme, Inc." gives "Acme Inc.".
     */
    public static String sanitiseForSsl(String name) {
        if (name == null)
            return "";
        return name.replaceAll("[,=+<>#;\"\\\\]", "").trim();
    }
}
