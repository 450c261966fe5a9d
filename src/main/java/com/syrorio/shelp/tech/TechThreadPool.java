/*
 * Static ThreadManager instances, one per named area of work, each built from a name, an integer
 * and a time with its unit; all are created once when the class loads and are shared by every
 * caller.
 */
package com.syrorio.shelp.tech;

import java.util.concurrent.TimeUnit;

import utils.progtools.threads.ThreadManager;

public class TechThreadPool {
    public static final ThreadManager GENERAL = new ThreadManager("Tech-General", 20, 1L, TimeUnit.MINUTES);
    public static final ThreadManager FSPANE = new ThreadManager("Tech-FSPane", 100, 10L, TimeUnit.SECONDS);
    public static final ThreadManager REPORTING = new ThreadManager("Tech-Report", 10, 10L, TimeUnit.SECONDS);
    public static final ThreadManager TECH_CLIENT_TRANSACTIONS = new ThreadManager("Tech-TechClient", 100, 10L, TimeUnit.SECONDS);
    public static final ThreadManager VIDEO_UPLOADS = new ThreadManager("Tech-VideoUploads", 2, 10L, TimeUnit.SECONDS);
}
