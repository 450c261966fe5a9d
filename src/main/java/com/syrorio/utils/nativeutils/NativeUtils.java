package com.syrorio.utils.nativeutils;

import com.syrorio.utils.nativeutils.macos.NativeMacUtils;
import com.syrorio.utils.nativeutils.windows.NativeWinUtils;

import utils.ostools.OS;

/**
 * The general native plugin for this platform: NativeMacUtils on macOS, NativeWinUtils on
 * Windows, null elsewhere or while the native library is not loaded.
 */
public class NativeUtils {

	public static NativePlugin getInstance() {
		if (OS.isMacOS()) return NativeMacUtils.getInstance();
		if (OS.isWindows()) return NativeWinUtils.getInstance();
		return null;
	}
}
