/*
 * Holds the product display names, URL protocol names, service names and default admin user name
 * as public, non-final statics, so any code can reassign them.
 */
package com.syrorio.shelp.licence;

public class OemBranding {
    public static String OEM_ADMIN_USERNAME = "NimbodeskAdmin";
    public static String OEM_TECHNICIAN_APP_NAME = "Nimbodesk Technician";
    public static String OEM_ACCESS_APP_NAME = "Remote Access";
    public static String OEM_DEMO_ONLY_APP_NAME = "Present";
    public static String OEM_GROUP_ACCESS_APP_NAME = "Group Access";
    public static String OEM_REMOTE_WORK_APP_NAME = "Nimbodesk Remote Work";
    public static String OEM_SUPPORT_APP_NAME = "Remote Support";
    public static String OEM_APPLICATION_NAME = "Nimbodesk";
    /**
     * Computed once when the class initializes, from the initial OEM_APPLICATION_NAME. Reassigning
     * that name later does not update this flag.
     */
    public static boolean OEM_IS_SH = OEM_APPLICATION_NAME.equals("Nimbodesk");
    public static String OEM_PROTOCOL_NAME = "nimbodesk";
    public static String OEM_TC_PROTOCOL_NAME = "nimbodesk-tc";
    public static String OEM_RW_PROTOCOL_NAME = "nimbodesk-rw";
    public static String OEM_REMOTE_ACCESS_SERVICE_NAME = "Remote Access Service";
    public static String OEM_COMPANY_NAME = "Nimbodesk Ltd";
    public static String OEM_REMOTE_WORK_SETUP_NAME = "Remote Work Setup";
    public static String OEM_SERVER_SERVICE_NAME = "Nimbodesk Server Service";
}
