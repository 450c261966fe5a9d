package com.syrorio.utils.nativeutils.windows;

import com.syrorio.utils.nativeutils.NativePlugin;
import com.syrorio.utils.nativeutils.NativePluginLoader;

/**
 * Windows system calls of the native library.
 */
public class NativeWinUtils extends NativePlugin {
	private static NativeWinUtils instance;

	/** The workgroup or domain the computer belongs to. */
	public static class WindowsWorkgroup {
		public boolean isOnDomain;
		public String workgroupOrDomain;
	}

	/** Null while the native library is not loaded. */
	public static synchronized NativePlugin getInstance() {
		if (instance == null && NativePluginLoader.isLoaded()) instance = new NativeWinUtils();
		return instance;
	}

	public native WindowsWorkgroup getComputerDomain();
}
