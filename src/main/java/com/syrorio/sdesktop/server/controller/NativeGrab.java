/*
 * Declares the native screen-grab and key entry points; getInstance creates one shared instance
 * only once the native library has loaded, and returns null otherwise.
 */
package com.syrorio.sdesktop.server.controller;

import com.syrorio.utils.NativeLibraryLoader;

public class NativeGrab {

	static String libdir;
	static NativeGrab nativeGrab;

	public native int scrapeScreensAsInts(int[] rgbArray, int width, int height, int arrayLength,
			int screen);

	public native void keyDown(int code);

	public native void keyUp(int code);

	public static String getLibDir() {
		return libdir;
	}

	private NativeGrab() {
	}

	public static NativeGrab getInstance() {
		if (NativeLibraryLoader.isNativeLibraryLoadedOK() && nativeGrab == null) {
			nativeGrab = new NativeGrab();
		}
		return nativeGrab;
	}
}
