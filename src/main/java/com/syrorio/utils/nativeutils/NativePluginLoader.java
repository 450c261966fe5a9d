package com.syrorio.utils.nativeutils;

import com.syrorio.utils.NativeLibraryLoader;

/**
 * Tells the plugins whether the native library is there to call into.
 */
public class NativePluginLoader {

	/** What the process loading a plugin is there for. */
	public enum InitialisationContext {
		REMOTE
	}

	public static boolean isLoaded() {
		return NativeLibraryLoader.isNativeLibraryLoadedOK();
	}
}
