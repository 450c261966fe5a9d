package com.syrorio.utils;

import java.awt.Toolkit;
import java.awt.event.KeyEvent;
import java.io.File;

/**
 * Operating system calls made through the native library: registry access, user notification,
 * screen blanking and wallpaper changes. getInstance returns null while the library is not
 * loaded, as on systems it does not exist for.
 */
public class NativeUtils {
	private static NativeUtils nutils;

	public static NativeUtils getInstance() {
		if (NativeLibraryLoader.isNativeLibraryLoadedOK())
			if (nutils == null)
				nutils = new NativeUtils();
		return nutils;
	}

	/** The caps lock state as the AWT toolkit reports it; false where it cannot tell. */
	public static boolean getCapsLockState() {
		return getLockingKeyState(KeyEvent.VK_CAPS_LOCK);
	}

	public static boolean getScrollLockState() {
		return getLockingKeyState(KeyEvent.VK_SCROLL_LOCK);
	}

	private static boolean getLockingKeyState(int key) {
		try {
			return Toolkit.getDefaultToolkit().getLockingKeyState(key);
		} catch (UnsupportedOperationException x) {
			// also HeadlessException
			return false;
		}
	}

	/** Flashes the window with this title in the task bar notifyTimes times. */
	public native void notifyUser(String windowTitle, int notifyTimes);

	/** Covers the screens with the given bitmap until stopBlankScreenThread. */
	public native void startBlankScreenThread(File bitmap);

	public native void stopBlankScreenThread();

	/** Tells the desktop that the wallpaper (style and path) changed. */
	public native void pickupWallpaperChange(int style, String wallpaperPath);

	public native String regGet(String rootKey, String subKey, String valueName);

	public native void regSet(String rootKey, String subKey, String valueName, String value, String type);

	public native void regDeleteValue(String rootKey, String subKey, String valueName);

	public native boolean regDeleteKey(String rootKey, String parentKey, String keyName);

	public native boolean regCreateKey(String rootKey, String subKey);

	/** The names of the sub keys and values of a key, or null if the key does not exist. */
	public native String[] regGetChildren(String rootKey, String subKey);
}
