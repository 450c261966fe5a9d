/*
 * Holds constants shared by client code: version numbers and a version string, a licensing date,
 * directory markers, input timing values, a password-hash character set, and integer codes for
 * encoding, filtering, compression, scaling and transport. The encoding, filtering, compression
 * and scaling groups use separate ranges, so none of their values collide.
 */
package com.syrorio.sdesktop.interfaces;

public interface GC {



    public static final int VERSION_MAJOR = 5;
    public static final int VERSION_MINOR = 1;
    public static final int VERSION_SUB = 0;

    /** The version as major.minor.sub, e.g. 5.1.0. */
    public static String getVersionString() {
        // An int plus "." yields a String, so the remaining parts join as text. Editing the three
        // constants above is enough to change the result.
        return VERSION_MAJOR + "." + VERSION_MINOR + "." + VERSION_SUB;
    }

    /**
     * Uses the format YMD
     */
    public static final String LICENSING_YMD = "20170703";

    public static final boolean IS_BETA = false;

    /**
     * The two markers differ only in the case of the letter d.
     */
    public static final String DIR_PREFIX = "|D:|";
    public static final String LC_DIR_PREFIX = "|d:|";

    public static final String INVALID_PASSWORD = "Invalid Password";

    public static final String LOCAL_EP = "LOCAL-PROXYSERVER";

    public static final boolean WAIT_FOR_BUFFERS_TO_FLUSH = false;

    public static final int POOR_ELAPSED = 20000;
    public static final double POOR_KB = 11.0;

    public static final int QUEUED_SCREEN_WRITERS = 8;

    public static final long MOUSE_INPUT_DELAYS_MOUSE_MOVE_UPDATES_FOR = 250L;
    public static final long KEY_DOWNS_DELAYED_FOR = 5000L;
    public static final long MOUSE_DOWNS_DELAYED_FOR = 200L;
    public static final long MOUSE_UPS_DELAYED_FOR = 150L;
    public static final long POLL_INPUT_BUFFER_EVERY = 50L;
    public static final long DOUBLE_CLICK_GRACE_PERIOD = 800L;
    public static final long DOUBLE_CLICK_RACE_PERIOD = 100L;
    public static final long DOUBLE_CLICK_MIN_BETWEEN_DOWNS = 130L;
    public static final long DOUBLE_CLICK_RADIUS = 3L;

    // character set used when hashing passwords
    public static final String PASSWORD_HASH = "1234567890ABCDEFGHIJKLMNOPQRSTUVWXYZabcdefghijklmnopqrstuvwxyz";
    /**
     * Holds the bytes of the same 62-character literal as PASSWORD_HASH, encoded with the platform
     * default charset. The literal is written twice, so an edit must change both. Every character
     * is ASCII, so on an ASCII-compatible charset the array has 62 bytes.
     */
    public static final byte[] PASSWORD_HASHB = "1234567890ABCDEFGHIJKLMNOPQRSTUVWXYZabcdefghijklmnopqrstuvwxyz".getBytes();

    public static final int ENC_BANDW = 0;
    public static final int ENC_BLUE = 1;
    public static final int ENC_GREY = 2;
    public static final int ENC_RGB = 3;
    public static final int ENC_RGBA = 4;
    public static final int ENC_GREY_AVG = 5;

    public static final int FIL_SCAN = 51;
    public static final int FIL_PIX = 52;
    public static final int FIL_LARGE = 53;
    public static final int FIL_VLARGE = 54;

    public static final int COMP_NONE = 100;
    public static final int COMP_GZIP = 101;
    public static final int COMP_DEFLATE = 102;
    public static final int COMP_BZIP2 = 103;
    public static final int COMP_RLE = 104;
    public static final int COMP_SMART = 105;

    public static final int SCAL_NONE = 150;
    public static final int SCAL_2 = 151;
    public static final int SCAL_4 = 152;

    /**
     * Transport codes 0 to 4 reuse the values of the ENC_ group, so an int alone does not show
     * which group it belongs to.
     */
    public static final int TRANSPORT_DX_UDP = 0;

    public static final int TRANSPORT_PX_UDP = 1;
    public static final int TRANSPORT_TCP = 2;
    public static final int TRANSPORT_SSL = 3;
    public static final int TRANSPORT_HTTP = 4;
    /**
     * TRANSPORT_ANY and TRANSPORT_DEFAULT are both -1, so comparing ints cannot tell them apart,
     * and both lie outside the 0 to 4 range of the named transports.
     */
    public static final int TRANSPORT_ANY = -1;
    public static final int TRANSPORT_DEFAULT = -1;


}
