package com.syrorio.shelp.common;

public class LoggingSettings {
    /**
     * Equals 10,485,760.
     */
    public static final int MAX_LOG_VIEW = 10 * 1024 * 1024; // 10 MB Maximum view
}
