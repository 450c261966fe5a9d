/*
 * Speeds up app startup by running a fixed series of loading steps inside the constructor. Each
 * step has its own catch, which prints the stack trace and moves on, so a failing step never stops
 * the ones after it. The app bundle name picks the mode. Outside the service bundle, the dark-mode
 * and scaling overrides are applied first, and a tech UI preload runs at the end. In between come
 * a socket, a Swing label, the look and feel, the native library, translations and branding.
 */
package com.jw;

import build.BuildConstants;

import com.syrorio.sdesktop.ClientBranding;
import com.syrorio.shelp.common.Language;
import com.syrorio.shelp.common.properties.LocalProperties;
import com.syrorio.utils.NativeFilteringUtil;
import com.syrorio.utils.NativeLibraryLoader;

import java.net.Socket;

import dortanix.jwutils.JWSystem;

import utils.swing.customlaf.ScalingUtil;
import utils.swing.customlaf.QuaneVikFrame;
import utils.switches.oem.OEMSwitches;

/**
 * This is a preloader app for speeding up startup of the app.
 *
 */
public class Preload {
    public Preload() {

        // Remembers which branch ran, so the last tech UI step is skipped for the service bundle.
        boolean remoteAccess = false;
        if (JWSystem.getAppBundleName().equals(BuildConstants.BUNDLE_SG_SERVICE)) {
            System.out.println("[SHPreloader] Preloading for Remote Access");
            remoteAccess = true;
        } else {
            System.out.println("[SHPreloader] Preloading for Technician");
            try {
                // Set before the look-and-feel step below runs.
                OEMSwitches.DARK_THEME = LocalProperties.isDarkMode();
            } catch (Throwable t) {
                t.printStackTrace();
            }
            
            try {
                int scalingPercentage = LocalProperties.getScalingPercentageOverride();
                // Zero or a negative value means no override, so the current scaling is kept.
                if (scalingPercentage > 0) {
                    ScalingUtil.forceScalingPercentage(scalingPercentage);
                }
            } catch (Throwable t) {
                t.printStackTrace();
            }
        }

        // Open a test socket so the socket classes are loaded up front
        System.out.println("[SHPreloader] Sockets...");
        try {
            // The socket is never stored or closed. Any exception from the connect attempt is
            // printed, and startup goes on.
            new Socket("0.0.254.254", 10000);
        } catch (Throwable t) {
            t.printStackTrace();
        }

        System.out.println("[SHPreloader] UI...");
        // Load up some JComponents
        try {
            // Creating a JLabel through reflection loads the Swing classes; the instance itself is
            // thrown away.
            Class.forName("javax.swing.JLabel").newInstance();
        } catch (Throwable t) {
            t.printStackTrace();
        }
        System.out.println("[SHPreloader] LNF...");
        // Set the LNF for our frame
        try {
            QuaneVikFrame.setLnf();
        } catch (Throwable e) {
            e.printStackTrace();
        }

        System.out.println("[SHPreloader] Native array tests...");
        // Load the native array
        try {
            AuxConfig.initAuxDownload();
            // Waits until the aux download finishes, so the native library below is loaded from
            // the app folder only after that.
            AuxConfig.blockUntilAuxDownloaded();
            NativeLibraryLoader.loadLibrary(JWSystem.getAppFolder());
            // Asks for a native instance and calls workingOK on it, so the loaded library gets
            // used at least once.
            int myNativeInstance = NativeFilteringUtil.WARNING_NEW_NATIVE_ARRAY();
            NativeFilteringUtil nuf = NativeFilteringUtil.getInstance(myNativeInstance);
            nuf.workingOK();
        } catch (Throwable t) {
            t.printStackTrace();
        }

        System.out.println("[SHPreloader] Translations...");
        try {
            Language.loadTranslations();
        } catch (Throwable t) {
            t.printStackTrace();
        }

        System.out.println("[SHPreloader] Branding...");
        try {
            ClientBranding.loadBrandingFromCacheDir(null);
        } catch (Throwable t) {
            t.printStackTrace();
        }

        if (!remoteAccess) {
            System.out.println("[SHPreloader] Tech UI...");
            try {
                // Finds the class by name and calls its static preload method with a null target.
                // Any lookup or invocation error is caught like the other steps.
                Class.forName("com.syrorio.shelp.tech.TechHelpUi").getDeclaredMethod("preload").invoke(null);
            } catch (Throwable t) {
                t.printStackTrace();
            }
        }

        System.out.println("[SHPreloader] Done");
    }
}
