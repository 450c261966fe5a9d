package com.syrorio.utils.nativeutils.mouse;

import java.awt.GraphicsEnvironment;
import java.awt.MouseInfo;
import java.awt.Point;
import java.awt.PointerInfo;

import com.syrorio.utils.nativeutils.NativePluginLoader;
import com.syrorio.utils.nativeutils.windows.NativeWinMouseObserver;

import utils.ostools.OS;

/**
 * Where the pointer is. On Windows with the native library loaded this is the hook-based
 * NativeWinMouseObserver; elsewhere the pointer is read through AWT.
 */
public class NativeMouseObservation {
	private static NativeMouseObservation instance;

	public static synchronized NativeMouseObservation getInstance() {
		if (instance == null) {
			instance = OS.isWindows() && NativePluginLoader.isLoaded() ? new NativeWinMouseObserver() : new NativeMouseObservation();
		}
		return instance;
	}

	/** The pointer position in screen coordinates, or null when there is no pointer (headless). */
	public Point getPointer() {
		if (GraphicsEnvironment.isHeadless()) return null;
		PointerInfo pi = MouseInfo.getPointerInfo();
		return pi == null ? null : pi.getLocation();
	}
}
