/*
 * Shared compile-time constants: version and beta flags, marker strings, timing and threshold
 * values for input handling and double clicks, and integer codes for encoding, filtering,
 * compression, scaling and transport choices.
 */
package com.syrorio.sdesktop.interfaces;

public interface GC {
	/**
	 * Global configuration
	 * 
	 */

	public static final int VERSION_MAJOR = 5, VERSION_MINOR = 1, VERSION_SUB = 4;
	public static final String LICENSING_YMD = "20170703";

	public static final boolean IS_BETA = false;
	public static final int BETA_NUMBER = 0;

	public static final String DIR_PREFIX = "|D:|";
	/**
	 * DIR_PREFIX with its letter in lower case, so text that has been lower-cased can still be
	 * matched.
	 */
	public static final String LC_DIR_PREFIX = "|d:|";
	public static final String INVALID_PASSWORD = "Invalid Password";
	public static final String LOCAL_EP = "LOCAL-PROXYSERVER";
	public static final boolean WAIT_FOR_BUFFERS_TO_FLUSH = false;
	public static final int POOR_ELAPSED = 20000, QUEUED_SCREEN_WRITERS = 8;
	public static final double POOR_KB = 11;
	public static final long MOUSE_INPUT_DELAYS_MOUSE_MOVE_UPDATES_FOR = 250, KEY_DOWNS_DELAYED_FOR = 5000, MOUSE_DOWNS_DELAYED_FOR = 200, MOUSE_UPS_DELAYED_FOR = 150,
	FLUSH_INPUT_BUFFER_LOW=45,FLUSH_INPUT_BUFFER_HIGH=22, FLUSH_INPUT_BUFFER_MAX=10;
	public static final long DOUBLE_CLICK_GRACE_PERIOD = 800, DOUBLE_CLICK_RACE_PERIOD = 100, DOUBLE_CLICK_MIN_BETWEEN_DOWNS = 130, DOUBLE_CLICK_RADIUS = 3;

	public static final String PASSWORD_HASH = "1234567890ABCDEFGHIJKLMNOPQRSTUVWXYZabcdefghijklmnopqrstuvwxyz";
	/**
	 * Computed once, when the interface is initialised, by encoding PASSWORD_HASH with the
	 * platform default charset.
	 */
	public static final byte[] PASSWORD_HASHB = PASSWORD_HASH.getBytes();

	/**
	 * The ENC, FIL, COMP and SCAL groups use separate ranges (0-5, 51-54, 100-105, 150-152), so a
	 * value from one group never equals a value from another.
	 */
	public static final int ENC_BANDW = 0, ENC_BLUE = 1, ENC_GREY = 2, ENC_RGB = 3, ENC_RGBA = 4, ENC_GREY_AVG = 5;
	public static final int FIL_SCAN = 51, FIL_PIX = 52, FIL_LARGE = 53, FIL_VLARGE = 54;
	public static final int COMP_NONE = 100, COMP_GZIP = 101, COMP_DEFLATE = 102, COMP_BZIP2 = 103, COMP_RLE = 104, COMP_SMART = 105;
	public static final int SCAL_NONE = 150, SCAL_2 = 151, SCAL_4 = 152;

	/**
	 * Transport codes 0-5 reuse the same numbers as the ENC codes, so a bare int does not tell the
	 * two kinds apart.
	 */
	public static final int TRANSPORT_DX_UDP = 0, TRANSPORT_PX_UDP = 1, TRANSPORT_TCP = 2, TRANSPORT_SSL = 3, TRANSPORT_HTTP = 4, TRANSPORT_DX_TCP = 5, TRANSPORT_ANY = -1;

	/**
	 * Same value as TRANSPORT_ANY.
	 */
	public static final int TRANSPORT_DEFAULT = -1;
}
