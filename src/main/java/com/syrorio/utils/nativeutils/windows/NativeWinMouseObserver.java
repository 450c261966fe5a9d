package com.syrorio.utils.nativeutils.windows;

import com.syrorio.utils.nativeutils.mouse.NativeMouseObservation;

/**
 * Observes the pointer through the Windows low-level mouse hook of the native library.
 */
public class NativeWinMouseObserver extends NativeMouseObservation {

	/** Installs the hook and runs its message loop on the calling thread. */
	public native void installMouseHook();
}
