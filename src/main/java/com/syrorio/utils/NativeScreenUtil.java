package com.syrorio.utils;

import java.awt.Point;

/**
 * Screen and pointer calls made through the native library. getInstance returns null while the
 * library is not loaded, as on systems it does not exist for.
 */
public class NativeScreenUtil {
	private static NativeScreenUtil nutils;

	public static NativeScreenUtil getInstance() {
		if (NativeLibraryLoader.isNativeLibraryLoadedOK())
			if (nutils == null)
				nutils = new NativeScreenUtil();
		return nutils;
	}

	/** Makes the application show in the macOS dock; without the native library there is no dock to show in. */
	public static void showMacOSXDockApplication() {
		NativeScreenUtil n = getInstance();
		if (n != null) n.showDockApplication();
	}

	private native void showDockApplication();

	/** Sets p to the pointer's position in screen coordinates. */
	public native void getMouseLocation(Point p);
}
