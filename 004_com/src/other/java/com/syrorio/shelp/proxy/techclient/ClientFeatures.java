package com.syrorio.shelp.proxy.techclient;

/**
 * Static and non-final, so any code can switch it at runtime; it defaults to off.
 */
public class ClientFeatures {
    /** Set to true if TechHelp should show performance metrics in the Access tab */
    public static boolean showPerformanceMetricsInAccessTab = false;
}
