/*
 * Integer codes for session kinds, -1 for unknown and 0 to 7 for the rest; as plain ints, nothing
 * stops an undefined code from being passed.
 */
package com.syrorio.sdesktop.common;

public class SessionMode {

    public static final int UNKNOWN = -1;
	public static final int REMOTE_SCREEN = 0;
	public static final int FILE_TRANSFER = 1;
	public static final int DIAGNOSTICS = 2;
	public static final int REMOTE_VNC = 3;
	public static final int HEADLESS_TERMINAL_ONLY = 4;
	public static final int APP_TUNNEL = 5;
	public static final int HEADLESS_FILE_TRANSFER = 6;
	public static final int HEADLESS_DIAGNOSTICS = 7;

}
