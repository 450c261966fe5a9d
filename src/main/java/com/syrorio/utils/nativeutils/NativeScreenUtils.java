package com.syrorio.utils.nativeutils;

/**
 * The native screen plugin; null while the native library is not loaded.
 */
public class NativeScreenUtils extends NativePlugin {
	private static NativeScreenUtils instance;

	public static synchronized NativeScreenUtils getInstance() {
		if (instance == null && NativePluginLoader.isLoaded()) instance = new NativeScreenUtils();
		return instance;
	}
}
