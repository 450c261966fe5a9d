package com.syrorio.sdesktop;

import com.syrorio.utils.streamenc.ChunkFilter;

/**
 * Shared session settings.
 */
public class Util {

	/**
	 * The filter for the channels (clipboard, whiteboard, bulk file transfer) that must give way to
	 * screen and input data on the same link.
	 */
	public static final ChunkFilter low_priority = new ChunkFilter();
}
