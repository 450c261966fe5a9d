package com.syrorio.utils;

public class LogicalArrayUtil {

	/**
	 * copies a rectangle within the same array, choosing the loop directions
	 * so that overlapping source pixels are read before they are overwritten
	 */
	public static void translate(LogicalArray la, int x, int y, int w, int h, int xTarget, int yTarget) {
		// A zero offset on either axis takes the forward loop on that axis. Example: for w=3, x=0,
		// xTarget=1, the reversed X loop copies 2→3, 1→2, 0→1, reading each pixel before it is
		// overwritten. A forward loop would copy 0→1 first and then read the overwritten pixel 1
		// for target 2.
		if (yTarget - y > 0) {// if we're moving down, we must reverse the loop
			// (Y must be reversed)
			if (xTarget - x > 0) { // if we're moving right, we must reverse the
				// edge loop
				for (int Y = h - 1; Y >= 0; Y--) {
					// No clipping is done here; coordinates go straight to la. A w or h of 0 or
					// less copies nothing.
					for (int X = w - 1; X >= 0; X--) {
						// copy a pixel from the source rectangle (depending on
						// scanline direction) to the target
						// also depending on scanline direction
						la.setXY(xTarget + X, yTarget + Y, la.getXY(x + X, y + Y));
					}
				}
			} else {
				for (int Y = h - 1; Y >= 0; Y--) { // reverse Y
					for (int X = 0; X < w; X++) { // normal-direction X loop
						la.setXY(xTarget + X, yTarget + Y, la.getXY(x + X, y + Y));
					}
				}
			}
		} else { // Y is increasing
			if (xTarget - x > 0) { // X is reversing
				for (int Y = 0; Y < h; Y++) {
					for (int X = w - 1; X >= 0; X--) {
						la.setXY(xTarget + X, yTarget + Y, la.getXY(x + X, y + Y));
					}
				}

			} else { // X is increasing
				// simple forward processing
				for (int Y = 0; Y < h; Y++) {
					for (int X = 0; X < w; X++) {
						la.setXY(xTarget + X, yTarget + Y, la.getXY(x + X, y + Y));
					}
				}
			}
		}
	}

}
