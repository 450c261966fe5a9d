/*
 * Maps request coordinates onto the union of all screen bounds, and builds one pixel array from
 * every screen that a request rectangle overlaps. recalculateScreens rebuilds the per-screen
 * rectangles and Robots when the number of devices changes, and refreshes bounds and their union
 * at most every five seconds. The translate methods, isCoordValid, getRGBPixels and getScreenSize
 * call it first. getRGBPixels clips the request to each screen, grabs that part natively or
 * through a Robot, and copies the rows into one output array that is reused across calls.
 */
package com.syrorio.sdesktop.server.controller;

import com.syrorio.CentralDebugging;
import com.syrorio.shelp.util.ScreenDimension;
import com.syrorio.utils.NativeLibraryLoader;

import java.awt.Dimension;
import java.awt.GraphicsDevice;
import java.awt.GraphicsEnvironment;
import java.awt.Rectangle;
import java.awt.Robot;
import java.awt.image.BufferedImage;
import java.awt.image.DataBufferInt;

import utils.ostools.OS;

public class MultiScreenMapper {
	/**
	 * Union of all screen bounds; its x and y become the translation offsets.
	 */
	private Rectangle max;
	/**
	 * Bounds of each device, indexed the same way as devs and robots.
	 */
	private Rectangle[] mine;
	private GraphicsDevice[] devs;
	private Robot[] robots;
	/**
	 * Origin of the union, added to incoming coordinates so that (0,0) maps to the top-left of the
	 * combined desktop: with screens at (-1920,0) and (0,0), xoff is -1920 and x=100 maps to
	 * -1820.
	 */
	private int xoff;
	private int yoff;

	/**
	 * getInstance yields null unless the native library loaded.
	 */
	private NativeGrab grabUtilGrab = NativeGrab.getInstance();

	/**
	 * With devs null, the next recalculateScreens call rebuilds devs, mine and robots from
	 * scratch.
	 */
	public void cleanUpForShutdown() {
		mine = null;
		devs = null;
		robots = null;
	}

	/**
	 * Loads the native library, grabs the whole desktop 20 times and prints the average
	 * milliseconds per grab.
	 */
	public static void main(String[] args) {
		NativeLibraryLoader.loadLibrary();

		MultiScreenMapper msm = new MultiScreenMapper();
		Dimension dim = msm.getScreenSize();
		System.out.println("Dimension: " + dim);
		long start = System.currentTimeMillis();

		int count = 20;
		for (int i = 0; i < count; i++) {
			int[] rgbPixels = msm.getRGBPixels(
					new Rectangle(0, 0, (int) dim.getWidth(), (int) dim.getHeight()), false);
			System.out.println("Got " + rgbPixels.length + " pixels");
		}

		System.out.println((System.currentTimeMillis() - start) / count);
	}

	public MultiScreenMapper() {
		recalculateScreens();
	}

	/**
	 * Zero forces a bounds refresh on the next recalculateScreens call.
	 */
	private long lastRecalculated = 0;
	/**
	 * subcached is the scratch buffer for one screen's native grab and only ever grows; cached is
	 * the array that getRGBPixels returns.
	 */
	int[] subcached;
	int[] cached;

	private void recalculateScreens() {
		GraphicsDevice[] devices = GraphicsEnvironment.getLocalGraphicsEnvironment().
				getScreenDevices();

		// Only the device count is compared, so swapping devices while keeping the same count
		// keeps the old arrays.
		if (devs == null || devices.length != devs.length) {
			if (CentralDebugging.SCR_GRAB_VERBOSE) {
				System.out.println("**Expensive** Graphics devices have changed, recalculating "
						+
						"screens");
			}
			GraphicsDevice[] olddevs = devs;
			devs = devices;
			mine = new Rectangle[devs.length];
			Robot[] oldrobots = robots;
			robots = new Robot[devs.length];
			// A Robot from an old device with the same ID string is reused, so unchanged screens
			// don't get a new one.
			for (int i = 0; i < devs.length; i++) {
				boolean found = false;
				if (olddevs != null) {
					String newID = devs[i].getIDstring();
					for (int k = 0; k < olddevs.length; k++) {
						try {
							String oldID = olddevs[k].getIDstring();
							if (newID.equals(oldID)) {
								robots[i] = oldrobots[k];
								found = true;
								break;
							}
						} catch (Exception e) {
							// ignore errors, ship on
						}
					}
				}
				if (!found) {
					try {
						// If this fails, robots[i] stays null and a Robot grab from that screen
						// throws, which the per-screen catch in getRGBPixels logs.
						robots[i] = new Robot(devs[i]);
					} catch (Exception e) {
						e.printStackTrace();
					}
				}
			}
			// mine was just allocated full of nulls, so the refresh below has to run in this same
			// call.
			lastRecalculated = 0;
		}
		if (System.currentTimeMillis() - lastRecalculated > 5000) {
			if (CentralDebugging.SCR_GRAB_VERBOSE) {
				System.out.println("Recalculating screen size(s)");
			}
			for (int i = 0; i < devs.length; i++) {
				// Bounds are looked up by the same index i that is used for devs.
				Rectangle bounds = ScreenDimension.getOriginalScreenBoundsFor(i);
				System.out.println("[MultiScreenMapper] Bounds for " + i + "=" + bounds);
				mine[i] = bounds;
				if (i == 0) {
					max = bounds;
				} else {
					// For example (0,0,1920,1080) united with (1920,0,1280,1024) gives
					// (0,0,3200,1080).
					max = max.union(bounds);
				}
			}
			xoff = max.x;
			yoff = max.y;
			lastRecalculated = System.currentTimeMillis();
		}
	}

	public int translateX(int x) {
		recalculateScreens();
		return x + xoff;
	}

	public int translateY(int y) {
		recalculateScreens();
		return y + yoff;
	}

	/**
	 * No refresh happens here, so the offsets come from the last recalculation.
	 */
	public int translateReverseX(int x) {
		return x - xoff;
	}

	public int translateReverseY(int y) {
		return y - yoff;
	}

	public int[] getValidCoord() {
		if (mine.length > 0) {
			return new int[]{mine[0].x, mine[0].y};
		} else {
			return new int[]{0, 0};
		}
	}

	public boolean isCoordValid(int x, int y) {
		// On Windows Vista or later, every coordinate is accepted without checking.
		if (OS.isWindowsVistaOrAbove()) {
			return true;
		}
		recalculateScreens();
		x = translateX(x);
		y = translateY(y);
		for (int i = 0; i < mine.length; i++) {
			if (mine[i].contains(x, y)) {
				return true;
			}
		}
		return false;
	}

	/**
	 * The native call fills dest in place and its return value is ignored. This method hands back
	 * dest itself. The position of grabby is not passed on, so null is returned unless grabby
	 * covers the whole screen.
	 */
	private int[] getOpenGLPixels(int i, Rectangle grabby, int[] dest) {
		if (!grabby.equals(mine[i])) {
			return null;
		}
		grabUtilGrab.scrapeScreensAsInts(dest, grabby.width, grabby.height, dest.length, i);
		return dest;
	}

	private int[] getNonNativePixels_superSlow(int i, Rectangle grabby) {

		BufferedImage screenCapture = robots[i].createScreenCapture(grabby);
		// Rows in this buffer sit grabby.width ints apart, which the copy loop in getRGBPixels
		// relies on.
		return ((DataBufferInt) screenCapture.getRaster().getDataBuffer()).getData();
	}

	/**
	 * The next getRGBPixels call reallocates both arrays.
	 */
	public void temporarilyFreeMemoryAtFutureCost() {
		subcached = null;
		cached = null;
	}

	public int[] getRGBPixels(Rectangle r, boolean forceNonNative) {
		if (CentralDebugging.SCR_FORCE_NON_NATIVE_GRAB) {
			forceNonNative = true;
		}

		// The array is reallocated only when the pixel count changes. It is never cleared, so
		// areas that no screen covers keep the values left by the previous call.
		if (cached == null || cached.length != (r.width * r.height)) {
			// Dropping the old array first lets it be collected before the new one is allocated.
			cached = null;
			cached = new int[r.width * r.height];
			if (CentralDebugging.SCR_GRAB_VERBOSE) {
				System.out.println("**Expensive** Creating new cached int array (wrong size)");
			}
		}
		int[] data = cached;
		try {
			recalculateScreens();
			// The request is relative to the union origin and becomes absolute desktop coordinates
			// here.
			r = new Rectangle(translateX(r.x), translateY(r.y), r.width, r.height);
			for (int i = 0; i < mine.length; i++) {
				if (mine[i].intersects(r)) {
					if (CentralDebugging.SCR_GRAB_VERBOSE) {
						System.out
								.println("Requested rectable " + r + " intersects with GD " + i +
								" " +
										"rectangle " + mine[i]);
					}
					Rectangle grabby = mine[i].intersection(r);
					// The untouched copy is kept for the rebased retry in the
					// NegativeArraySizeException handler.
					Rectangle altgrabby = (Rectangle) grabby.clone();

					if (CentralDebugging.SCR_GRAB_VERBOSE) {
						System.out
								.println("Grabbing " + grabby + " from GD " + i + " (" +
								")");
					}
					try {

						CentralDebugging.timerStart("Grab screen pixels");
						if (subcached == null || subcached.length < (grabby.width
								*
								grabby.height)) {

							subcached = null;

							subcached = new int[grabby.width * grabby.height];
						}
						int[] dat = null;
						try {
							if (!forceNonNative) {
								// If using native grab, try that first
								if (CentralDebugging.SCR_GRAB_OPENGL_NATIVE) {
									if (CentralDebugging.SCR_GRAB_VERBOSE) {
										System.out.println("Grabbing opengl pixels (fastest)");
									}
									// This yields null unless grabby is the whole screen, which
									// sends control to the Robot fallback below.
									dat = getOpenGLPixels(i, grabby, subcached);
									if (CentralDebugging.SCR_GRAB_VERBOSE && dat == null) {
										System.out.println("OpenGL pixel grab failed (null " +
												"array)");
									}
								}
							} else {
								dat = null;//force this scenario
							}
							if (dat == null) {
								if (CentralDebugging.SCR_GRAB_VERBOSE) {
									System.out.println("Grabbing non native pixels from GD " +
											"(null) " + i + " (slower)");
								}
								// Force memory deallocation for subcached
								// to avoid virtual memory breakout on large screen requests
								subcached = null;
								dat = getNonNativePixels_superSlow(i, grabby);
								if (CentralDebugging.SCR_GRAB_VERBOSE) {
									System.out.println("Got " + dat);
								}
							}
						} catch (NegativeArraySizeException e) {
							if (CentralDebugging.SCR_GRAB_VERBOSE) {
								System.out.println("NegativeArraySizeException, rebasing X, Y");
							}
							// Rebase the grab rectangle onto the device's own coordinates
							altgrabby.x -= mine[i].x;
							altgrabby.y -= mine[i].y;
							if (dat == null) {
								if (CentralDebugging.SCR_GRAB_VERBOSE) {
									System.out
											.println("Post rebase, Grabbing non native pixels from" +
											" GD " +
													"(exception) " + i);
								}
								// Force memory deallocation for subcached
								// to avoid virtual memory breakout on large screen requests
								subcached = null;
								dat = getNonNativePixels_superSlow(i, altgrabby);
								if (CentralDebugging.SCR_GRAB_VERBOSE) {
									System.out.println("Post rebase, Got " + dat);
								}
							}
						}
						CentralDebugging.timerStop("Grab screen pixels");
						CentralDebugging
								.timerStart("Copy screen data from grab to master array");

						// Example: r=(0,0,3200,1080) and grabby=(1920,0,1280,1024) copy row yy's
						// 1280 ints from yy*1280 to yy*3200+1920.
						for (int yy = 0; yy < grabby.height; yy++) {
							int lineOffset = (yy + (grabby.y - r.y)) * r.width;
							int glineOffset = yy * grabby.width;
							int colOffset = (grabby.x - r.x);
							System.arraycopy(dat, glineOffset, data, lineOffset + colOffset,
									grabby.width);
						}
						CentralDebugging.timerStop("Copy screen data from grab to master array");
					} catch (OutOfMemoryError e) {
						if (CentralDebugging.SCR_GRAB_VERBOSE) {
							System.out
									.println("**Important** Disabling robot peers (out of " +
									"memory in main block of getRGBPixels)");
							e.printStackTrace();
						}
					} catch (Throwable e) {
						StringBuffer sb = new StringBuffer();
						sb.append("Error grabbing screen data (" + e + ") from display " + i
								+ "...\n");
						sb.append("\tRectangle requested: " + r + "\n");
						sb.append("\tRectangle available: " + mine[i] + "\n");
						sb.append("\tIntersecting rectangle requested: " + grabby + "\n");
						sb.append("\tGraphics Device Configuration: " + devs[i] + "\n");
						System.out.println(sb);
						e.printStackTrace();

					}
				}
			}
		} catch (Throwable e) {
			e.printStackTrace();
		}
		// This is the shared cached array, so a later call overwrites contents a caller may still
		// hold.
		return data;
	}

	public Dimension getScreenSize() {
		recalculateScreens();
		// should return virtual screen size
		return new Dimension(max.width, max.height);
	}
}
