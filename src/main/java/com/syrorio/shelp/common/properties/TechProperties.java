/*
 * Names the keys of the tech UI's stored settings, returns "techui" as the prefix for
 * AbstractProperties, and reads some of the values through the shared INSTANCE. The five
 * connect-mode checks each compare the single PROP_DEFAULT_CONNECT value with a different digit
 * from "0" to "4", so at most one of them returns true for a given stored value. When nothing is
 * stored, only the screen-mode check returns true.
 */
package com.syrorio.shelp.common.properties;

public class TechProperties extends AbstractProperties {
    public static String PROP_SHOW_CHAT = "show_chat";
    public static String PROP_TABBED_SESSIONS = "tabs";
    public static String PROP_SHOW_MENU = "show_menu";
    public static String PROP_SHOW_STATUS = "show_status";
    public static String PROP_ENABLE_TEXT_ECHO = "enable_echo";
    public static String PROP_ENABLE_CONTROL = "enable_control";
    public static String PROP_SHOW_RECORDING = "show_rec";
    public static String PROP_DEFAULT_CONNECT = "def_con";
    public static String PROP_DROP_DELAY = "drop_del";
    public static String PROP_TOOLBOX_CONFIRM = "toolbox_confirm";
    public static String PROP_RW_CONFIRM = "rw_confirm";
    public static String PROP_RA_CONFIRM = "ra_confirm";
    public static String PROP_RA_MSG = "ra_msg";
    public static String PROP_ACCESS_SEARCH_MODE_SF = "ra_sf";
    public static String PORT_FORWARD_SPECIFICATIONS = "pfspecs";
    public static String ACCESS_PANEL_CONFIG = "access";
    public static String ALERT_PANEL_CONFIG = "alerts";
    /**
     * WindowBoundsUtil.getDesiredTechHelpUIWindowBounds parses this as an integer: 0 maximizes, 1
     * to 4 pick 80%, 70%, 60% or 50% of the usable screen, 5 reuses the previous size and 6 the
     * previous bounds; text that does not parse is treated as 1.
     */
    public static String PROP_WINDOW_SIZE = "window_size";

    //Deprecated/obsolete properties
    public static String DEPRECATED_PROP_ACCESS_HIERARCHY = "access_hierarchy";
    public static String DEPRECATED_PROP_ACCESS_MIN_MAX = "access_hierarchy_mm";
    public static String DEPRECATED_PROP_ALERT_HIERARCHY = "alert_hierarchy";
    public static String DEPRECATED_PROP_ALERT_MIN_MAX = "alert_hierarchy_mm";

    public static String ACCESS_PANEL_DETAILS_VISIBLE = "details_vis";
    public static String ACCESS_SAVED_SEARCHES_VISIBLE = "ss_vis";
    public static String ACCESS_PANEL_THREE_COLUMN = "threecol";

    public static String ALERT_PANEL_DETAILS_VISIBLE = "alert_details_vis";

    public static String SUPPORT_PANEL_DETAILS_VISIBLE = "supp_vis";

    public static String PROP_ZOOM = "zoom";
    public static String PROP_UDP = "udp";
    public static String PROP_DIRECT = "udp_direct";
    public static String PROP_SHOW_VISALARM = "show_visalarm";


    /**
     * Static callers such as WindowBoundsUtil read settings through this single shared object.
     */
    public static TechProperties INSTANCE = new TechProperties();


    @Override
    protected String getPrefix() {
        return "techui";
    }

    public boolean connectInScreenMode() {
        String prop = this.getProp(PROP_DEFAULT_CONNECT);
        if (prop == null) {
            // Unlike the other mode checks, a missing value answers true here, which is what makes
            // screen mode the default.
            return true;
        }//If this is not set, it defaults to screen mode.
        return prop.equals("0"); //Screen
    }

    public boolean connectInFileTransferMode() {
        String prop = this.getProp(PROP_DEFAULT_CONNECT);
        if (prop == null) {
            return false;
        }//If this is not set, it defaults to screen mode.
        return prop.equals("1"); //File transfer
    }

    public boolean connectInDiagnosticsMode() {
        String prop = this.getProp(PROP_DEFAULT_CONNECT);
        if (prop == null) {
            return false;
        }//If this is not set, it defaults to screen mode.
        return prop.equals("2"); //Diagnostics

    }

    public boolean connectInTerminalMode() {
        String prop = this.getProp(PROP_DEFAULT_CONNECT);
        if (prop == null) {
            return false;
        }//If this is not set, it defaults to screen mode.
        return prop.equals("3"); //Terminal

    }

    public boolean connectInRequestAccessMode() {
        String prop = this.getProp(PROP_DEFAULT_CONNECT);
        if (prop == null) {
            return false;
        }//If this is not set, it defaults to screen mode.
        return prop.equals("4"); //Request access
    }

    public int getDropDownDelay() {
        int prop = this.getIntProp(PROP_DROP_DELAY, 1, 0, 4);
        //Convert the stored option to a delay in milliseconds
        switch (prop) {
            case 0:
                return 0;
            case 1:
                return 250;
            case 2:
                return 500;
            case 3:
                return 1000;
        }
        // Any option outside the cases, such as 4, is returned as it stands, so it becomes a delay
        // of that many milliseconds.
        return prop;
    }
}
