package com.syrorio.utils.nativeutils.macos;

import com.syrorio.utils.nativeutils.NativePlugin;
import com.syrorio.utils.nativeutils.NativePluginLoader;

/**
 * macOS application calls of the native library.
 */
public class NativeMacUtils extends NativePlugin {
	private static NativeMacUtils instance;

	/** Null while the native library is not loaded. */
	public static synchronized NativeMacUtils getInstance() {
		if (instance == null && NativePluginLoader.isLoaded()) instance = new NativeMacUtils();
		return instance;
	}

	public native void showMacOSXDockApplication();

	public native void hideApplication();
}
