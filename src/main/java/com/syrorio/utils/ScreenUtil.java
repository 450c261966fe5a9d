package com.syrorio.utils;

/**
 * A source of grabbed screen pixels.
 */
public interface ScreenUtil {

	/** The pixels of a chunk of the grab area. */
	NonNativeLogicalArray fetchArray(int chunk_x, int chunk_y, int chunk_w, int chunk_h);

	/** Moves the grab area; returns false if that could not be done. */
	boolean updateGrabArea(int grab_x, int grab_y, int grab_w, int grab_h);
}
