/*
 * Holds the default disclaimer, details text and server XML configuration, with branding names
 * taken from OemBranding.
 */
package com.syrorio.shelp.proxy;

import com.syrorio.shelp.licence.OemBranding;

public class DefaultConfiguration {
    /**
     * The admin username is placed into the text when the class loads.
     */
    public static final String DEFAULT_DISCLAIMER = "Edit this disclaimer to suit your business, or login as "
            +OemBranding.OEM_ADMIN_USERNAME
            +" to disable it.";
    /**
     * Two lines separated by a newline.
     */
    public static final String DEFAULT_DETAILS = "Name\nCompany";
    /**
     * The XML declaration and the embedded comment both name UTF-8, so anything writing this text
     * to disk must encode it as UTF-8. Elements are indented with tab characters.
     */
    public static final String DEFAULT_SERVERCONFIG = "<?xml version=\"1.0\" encoding=\"UTF-8\" ?>\n" +
            "<!-- \n"+ 
            "   \n"+ 
            "   "+OemBranding.OEM_APPLICATION_NAME+" Server XML Configuration File\n"+
            "   \n"+ 
            "   The encoding of this file is UTF-8.\n"+
            "   Please ensure changes are made with a compliant editor.\n"+
            "-->\n"+
            "<SimpleSuite>\n" +
            "	<Password>password</Password>\n" +
            "	<Port>Auto</Port>\n" +
            "	<TechRestriction>*</TechRestriction>\n" +
            "	<LogInfo>Off</LogInfo>\n" +
            "	<UserInfo>\n" +
            "		<ShowRequestDomain>On</ShowRequestDomain>\n" +
            "		<ShowRequestURL>On</ShowRequestURL>\n" +
            "		<ShowOperatingSystem>On</ShowOperatingSystem>\n" +
            "		<ShowOSUsername>On</ShowOSUsername>\n" +
            "		<ShowOSCountry>On</ShowOSCountry>\n" +
            "	</UserInfo>\n" +
            "</SimpleSuite>\n";
}
