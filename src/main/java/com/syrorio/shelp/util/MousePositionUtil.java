/*
 * Reports the screen position of the mouse pointer, preferring a native macOS query and otherwise
 * calling java.awt.MouseInfo.getPointerInfo().getLocation() through reflection. The constructor
 * resolves both paths once under LOCK and records which ones work. getLocation then tries them in
 * that order and returns null when neither works. get() hands out one shared instance, and on
 * Windows Vista or later getRobustLocationSum first runs an external helper process.
 */
package com.syrorio.shelp.util;

import com.syrorio.utils.NativeLibraryLoader;
import com.syrorio.utils.NativeScreenUtil;

import java.awt.Point;
import java.io.File;
import java.lang.reflect.Method;

import dortanix.jwutils.JWSystem;

import utils.files.PermissionsUtil;
import utils.ostools.OS;
import utils.progtools.ProcessPrinter;

public class MousePositionUtil {

	private Method getPointerInfo, getLocation;
	private static final Object[] emptyObject = new Object[0];
	private static final Class[] emptyClass = new Class[0];
	private boolean available = false;
	private boolean osxNativeAvailable = false;

	static final Object LOCK = new Object();
	/**
	 * Runs under LOCK and assigns INSTANCE itself, so even an instance built directly, as in main,
	 * becomes the one get() returns.
	 */
	private MousePositionUtil() {
		synchronized (LOCK) {
			
			try {
				Class mouseInfoClass = Class.forName("java.awt.MouseInfo");
				Class pointerInfoClass = Class.forName("java.awt.PointerInfo");

				getPointerInfo = mouseInfoClass.getMethod("getPointerInfo",
						emptyClass);
				getLocation = pointerInfoClass
						.getMethod("getLocation", emptyClass);
				available = true;
			} catch (ClassNotFoundException t) {
				System.out.println("[MousePositionUtil] not available - " + t);
				available = false;
			} catch (Throwable t) {
				t.printStackTrace();
				available = false;
			}

			// Set independently of the reflection result, so on macOS getLocation can still answer
			// when java.awt.MouseInfo was not found.
			if (OS.isMacOS() && NativeScreenUtil.getInstance() != null) {
				osxNativeAvailable = true;
				System.out.println("[MousePositionUtil] OSX native available");
			}

			INSTANCE = this;
		}
	}

	public Point getLocation() {
		if (osxNativeAvailable) {
			Point p = new Point();
			NativeScreenUtil.getInstance().getMouseLocation(p);
			return p;
		}

		// Only a failed lookup in the constructor leaves getPointerInfo null; a failed invoke
		// below clears available but keeps the methods, so the next call tries again.
		if (getPointerInfo == null) {
			return null;
		}
		try {
			Object pointerInfo = getPointerInfo.invoke(null, emptyObject);
			return (Point) getLocation.invoke(pointerInfo, emptyObject);
		} catch (Throwable t) {
			available = false;
			t.printStackTrace();
			return null;
		}
	}

	public Point getRobustLocationSum() {
		if (OS.isWindowsVistaOrAbove()) {
			File nativeLibsFile = JWSystem.getAppFolder();
			String path = nativeLibsFile.getAbsolutePath();
			
			try {
				// The helper's exit code becomes both x and y once the process ends; any exception
				// falls through to getLocation.
				Process p = Runtime.getRuntime().exec(
						new String[] { 
								path + "\\session_win.exe",
								"--slWaitForCompletion",
								path + "\\elev_win.exe",
								"--mouselocation"
						});
				ProcessPrinter printer = new ProcessPrinter(p, new valriza.stream.NullOutputStream(), new valriza.stream.NullOutputStream());
				int returnCode = p.waitFor();
				Point point = new Point();
				point.x = returnCode;
				point.y = returnCode;
				return point;
			} catch (Throwable t) {
				t.printStackTrace();
			}
		}
		return getLocation();
	}

	private static MousePositionUtil INSTANCE;
	public static MousePositionUtil get() {
		synchronized (LOCK) {
			if (INSTANCE == null) {
				INSTANCE = new MousePositionUtil();
			}
			return INSTANCE;
		}
	}

	public static void main(String args[]) throws InterruptedException {
		NativeLibraryLoader.loadLibrary();
		MousePositionUtil mpUtil = new MousePositionUtil();
		mpUtil.getLocation();
		long t = System.currentTimeMillis();
		for (int i = 0; i < 10000; i++) {
			System.out.println("1) " + mpUtil.getLocation());

			
			int shortX = mpUtil.getLocation().x;
			int shortY = mpUtil.getLocation().y;
			// Packs x+1 and y+1 into the high and low 16 bits and unpacks them again; for x=100,
			// y=200, tmp is (101<<16)|201 = 6619337, which decodes back to 100 and 200.
			int tmp = ((mpUtil.getLocation().x+1) << 16) | (mpUtil.getLocation().y+1);
			System.out.println(tmp);
			int pointerx = ((tmp >>> 16) & 0xFFFF) -1;
			int pointery = (tmp & 0xFFFF) -1;
			System.out.println("Back: " + pointerx + " " + pointery);
			Thread.sleep(1000);
		}
		System.out.println(System.currentTimeMillis() - t);
	}

	public boolean isAvailable() {
		return available || osxNativeAvailable;
	}

}
