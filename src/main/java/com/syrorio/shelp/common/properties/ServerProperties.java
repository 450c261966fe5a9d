package com.syrorio.shelp.common.properties;

/**
 * Settings the server gives every technician (its "server" properties), such as what the session
 * summary asks for when a session ends. Read only on the technician side.
 */
public class ServerProperties extends AbstractProperties {

    public static ServerProperties INSTANCE = new ServerProperties();

    /** The session summary dialog is shown when a session closes. */
    public static String PROP_SS_ENABLE = "ss_enable";
    /** The summary asks the technician for comments. */
    public static String PROP_SS_TECH_COMMENT = "ss_tech_comment";
    /** The technician may skip the summary. */
    public static String PROP_SS_ALLOW_SKIP = "ss_allow_skip";
    /** The summary is e-mailed to the customer. */
    public static String PROP_SS_CUSTOM_EMAIL = "ss_cust_email";
    /** The customer detail that holds the customer's e-mail address. */
    public static String PROP_SS_CUSTOM_EMAIL_DETAIL = "ss_cust_email_detail";

    @Override
    protected String getPrefix() {
        return "server";
    }
}
