/*
 * Forwards desktop requests (application image, user attention, foreground, and about, preferences
 * and quit handlers) to DesktopUtilMR.INSTANCE through static wrappers. Each wrapper catches any
 * Exception, prints a tagged message and stack trace, and returns, so callers get no signal of
 * failure. Only requestForeground checks the platform first.
 */
package utils.ostools;

import java.awt.Image;
import java.util.function.Supplier;

import multirelease.ostools.DesktopUtilMR;

/**
 * Provides some desktop specific OS utilities, like the application image,
 * user attention requests, and the about/preference/quit window interaction
 * that MAC OS X expects.
 */
public class DesktopUtil {


    public static void setAppImage(Image image) {
        try {
            // Only Exception is caught, so an Error thrown here, such as a linkage failure, still
            // reaches the caller.
            DesktopUtilMR.INSTANCE.setAppImage(image);
        } catch (Exception ex) {
            System.out.println("[DesktopUtil] Could not set the application image");
            ex.printStackTrace();
        }
    }

    public static void requestUserAttention(boolean isCritical,boolean enabled) {
        try {
            DesktopUtilMR.INSTANCE.requestUserAttention(isCritical,enabled);
        } catch (Exception ex) {
            System.out.println("[DesktopUtil] Could not request user attention");
            ex.printStackTrace();
        }
    }

    public static void requestForeground(boolean moveAllWindowsForeward) {
        try {
            // OS.isMacOS() runs OS.detect(), which caches the result and logs the detected system
            // on first use; on any other platform this call does nothing.
            if (OS.isMacOS()) {
                DesktopUtilMR.INSTANCE.requestForeground(moveAllWindowsForeward);
            }
        } catch (Exception ex) {
            System.out.println("[DesktopUtil] Could not set application to the foreground");
            ex.printStackTrace();
        }
    }

    public static void setAboutHandler(Supplier<Boolean> handler) {
        try {
            // The handler is passed on unchanged; what its Boolean result means is decided by
            // DesktopUtilMR.
            DesktopUtilMR.INSTANCE.setAboutHandler(handler);
        } catch (Exception ex) {
            System.out.println("[DesktopUtil] Could not set about handler");
            ex.printStackTrace();
        }
    }

    public static void setPreferencesHandler(Supplier<Boolean> handler) {
        try {
            DesktopUtilMR.INSTANCE.setPreferencesHandler(handler);
        } catch (Exception ex) {
            System.out.println("[DesktopUtil] Could not set preferences handler");
            ex.printStackTrace();
        }
    }

    public static void setQuitHandler(Supplier<Boolean> handler) {
        try {
            DesktopUtilMR.INSTANCE.setQuitHandler(handler);
        } catch (Exception ex) {
            System.out.println("[DesktopUtil] Could not set quit handler");
            ex.printStackTrace();
        }
    }
}
