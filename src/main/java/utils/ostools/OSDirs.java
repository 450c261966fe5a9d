package utils.ostools;

import java.io.File;

/**
 * Possible file locations of various directories on the system. This can save
 * some headaches by providing easy ways of getting common file locations.
 */
public class OSDirs {
    /** Return the "desktop" folder for the current user in the OS. */
    public static File getDesktopDir() {
        // Joins user.home with "Desktop" without checking that the folder exists.
        return new File(System.getProperty("user.home"), "Desktop");
    }

    /** Return the temporary directory of the Java runtime. */
    public static File getTempDir() {
        // Reflects the java.io.tmpdir property at each call.
        return new File(System.getProperty("java.io.tmpdir"));
    }
}
