package com.syrorio.shelp.common.properties;

import java.io.File;

import dortanix.jwutils.JWSystem;

/**
 * Properties kept in a local file shared by all app versions, such as
 * dark mode and scaling overrides.
 */
public class LocalProperties extends AbstractProperties {

    /**
     * One file in the folder shared by all app versions. The instance is created when the class
     * loads.
     */
    public static LocalProperties INSTANCE = new LocalProperties(new File(JWSystem.getAllAppVersionsSharedFolder(), "tech.properties"));
    
    public static String PROP_SCALING_PERCENTAGE = "scaling";
    public static String PROP_DARK_MODE = "dark";
    public static String PROP_ACCESS_HIERARCHY = "access_hierarchy";
    public static String PROP_ACCESS_MIN_MAX = "access_hierarchy_mm";
    public static String PROP_ALERT_HIERARCHY = "alert_hierarchy";
    public static String PROP_ALERT_MIN_MAX = "alert_hierarchy_mm";
    
    public static String PROP_LAST_TECH_UI_SIZE = "last_tech_ui_size";
    public static String PROP_LAST_TECH_MAXIMIZED = "last_tech_ui_maximized";
    public static String PROP_JAVA_UI_SCALING = "java_ui_scaling";
    public static String PROP_TECH_CONSOLE_DOCK = "tech_console_dock";

    /** A setting that is on, off, or left to be worked out from the system. */
    public enum YesNoDefault { YES, NO, AUTODETECT }

    public LocalProperties(File file) {
        super(file);
    }

    public static int getScalingPercentageOverride() {
        try {
            // Stored values below 50 or above 300 are clamped. A missing or unparsable value gives
            // -1, meaning no override.
            int scaling = INSTANCE.getIntProp(PROP_SCALING_PERCENTAGE, -1, 50, 300);
            System.out.println("[LocalProperties] Scaling override is " + scaling);
            return scaling;
        } catch (Throwable t){
            t.printStackTrace();
            return -1;
        }
    }

    public static void setScalingPercentageOverride(int override) {
        try {
            System.out.println("[LocalProperties] Setting scaling override to " + override);

            // Zero or negative removes the key, so the getter returns -1 again. A delay of 0 still
            // saves on the timer thread, not the caller's.
            if (override <= 0) {
                INSTANCE.setPropAndSaveIn(PROP_SCALING_PERCENTAGE, null, 0);
            } else {
                INSTANCE.setPropAndSaveIn(PROP_SCALING_PERCENTAGE, Integer.toString(override), 0);
            }
        } catch (Throwable t){
            t.printStackTrace();
        }
    }

    /**
     * Whether Java should scale the UI to the OS scaling ("yes", "no"; anything else detects).
     */
    public static YesNoDefault enableJavaUIScaling() {
        String value = INSTANCE.getProp(PROP_JAVA_UI_SCALING, "");
        if (value.equalsIgnoreCase("yes")) return YesNoDefault.YES;
        if (value.equalsIgnoreCase("no")) return YesNoDefault.NO;
        return YesNoDefault.AUTODETECT;
    }

    /**
     * Whether the technician console shows a dock icon (macOS); shown unless turned off.
     */
    public static boolean showTechConsoleDock() {
        return INSTANCE.getBooleanProp(PROP_TECH_CONSOLE_DOCK, true);
    }

    public static boolean isDarkMode() {
        try {
            boolean dm = INSTANCE.getBooleanProp(PROP_DARK_MODE, false);
            System.out.println("[LocalProperties] Dark mode set to " + dm);
            return dm;
        } catch (Throwable t){
            t.printStackTrace();
            return false;
        }
    }

    public static void setDarkMode(boolean dark) {
        try {
            System.out.println("[LocalProperties] Setting dark mode to " + dark);
            INSTANCE.setPropAndSaveIn(PROP_DARK_MODE, dark ? "true" : "false", 0);
        } catch (Throwable t){
            t.printStackTrace();
        }
    }

    @Override
    protected String getPrefix() {
        return null; //local properties have no prefix
    }

}
