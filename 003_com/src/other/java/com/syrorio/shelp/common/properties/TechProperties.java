/*
 * Defines the key names for technician UI settings and gives AbstractProperties the "techui"
 * prefix. Keys are held unprefixed, so when sent to the remote store "zoom" becomes "techui_zoom",
 * and reinitFrom keeps only incoming keys that start with the prefix.
 */
package com.syrorio.shelp.common.properties;

/**
 * Properties relating to the entire technician UI software
 */
public class TechProperties extends AbstractProperties {

    public TechProperties() {
    }

    public static final String PROPS_PREFIX_TECHUI = "techui"; //prefix for ALL Tech UI properties

    /**
     * WindowBoundsUtil.getDesiredWindowBounds parses this as an integer. 0 maximises, 1 to 4 give
     * 80% down to 50% of the screen, and 5 and 6 reuse the session's last size. A value that does
     * not parse applies no sizing.
     */
    public static String PROP_WINDOW_SIZE = "window_size";
    
    public static String PROP_SHOW_CHAT = "show_chat";
    public static String PROP_SHOW_MENU = "show_menu";
    public static String PROP_SHOW_STATUS = "show_status";
    public static String PROP_ENABLE_TEXT_ECHO = "enable_echo";
    public static String PROP_ENABLE_CONTROL = "enable_control";
    public static String PROP_SHOW_RECORDING = "show_rec";
    
    public static String PROP_DARK_MODE = "dark";
    
    public static String PORT_FORWARD_SPECIFICATIONS = "pfspecs";

    public static String ACCESS_PANEL_CONFIG = "access"; 
    public static String ALERT_PANEL_CONFIG = "alerts"; 
    
    // deprecated
    public static String DEPRECATED_PROP_ACCESS_HIERARCHY = "access_hierarchy";
    public static String DEPRECATED_PROP_ACCESS_MIN_MAX = "access_hierarchy_mm";
    public static String DEPRECATED_PROP_ALERT_HIERARCHY = "alert_hierarchy";
    public static String DEPRECATED_PROP_ALERT_MIN_MAX = "alert_hierarchy_mm";
    
    public static String ACCESS_PANEL_DETAILS_VISIBLE = "details_vis";
    public static String ALERT_PANEL_DETAILS_VISIBLE = "alert_details_vis";
    
    public static String PROP_ZOOM = "zoom";
    public static String PROP_UDP = "udp"; //whether to use UDP
    public static String PROP_DIRECT = "udp_direct";
    
    public static String PROP_SHOW_VISALARM = "show_visalarm";

    public static final String PROP_MIXER = "mxr";
    public static final String PROP_KEYBOARD = "kbd";
    public static final String VALUE_KEYBOARD_KEYS = "k";
    public static final String VALUE_KEYBOARD_CHARS = "c";
    
    /**
     * Built with no local file, so its values live only in memory and in any remote store set
     * through setRemoteStore.
     */
    public static TechProperties INSTANCE = new TechProperties();

    @Override
    protected String getPrefix() {
        return PROPS_PREFIX_TECHUI;
    }

}
