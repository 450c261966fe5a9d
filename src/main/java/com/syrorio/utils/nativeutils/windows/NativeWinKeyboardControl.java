package com.syrorio.utils.nativeutils.windows;

import java.awt.event.KeyListener;

import com.syrorio.utils.nativeutils.NativeKeyboardControl;

/**
 * The Windows low-level keyboard hook of the native library.
 */
public class NativeWinKeyboardControl extends NativeKeyboardControl {

	/**
	 * Installs the hook and runs its message loop on the calling thread until the hook is
	 * removed. Hooked keys go to listener when it is not null.
	 */
	public native void installKeyboardHookAndBlockThread(KeyListener listener);
}
