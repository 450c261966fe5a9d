package com.syrorio.utils.nativeutils;

import com.syrorio.utils.nativeutils.windows.NativeWinKeyboardControl;

import utils.ostools.OS;

/**
 * The native keyboard plugin for this platform (Windows only); null elsewhere or while the
 * native library is not loaded.
 */
public abstract class NativeKeyboardControl extends NativePlugin {
	private static NativeKeyboardControl instance;

	public static synchronized NativeKeyboardControl getInstance(NativePluginLoader.InitialisationContext context) {
		if (instance == null && OS.isWindows() && NativePluginLoader.isLoaded()) instance = new NativeWinKeyboardControl();
		return instance;
	}
}
