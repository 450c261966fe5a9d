package com.syrorio.utils;

/**
 * Keeps the previously sent screen, so a screen grab can be compared with it chunk by chunk.
 */
public interface FilteringUtil {

	boolean workingOK();

	void releaseMemory();

	/** Starts a pass over a grab area of a screen of the given size. */
	void chunksBegin(int scr_w, int scr_h, int grab_x, int grab_y, int grab_w, int grab_h);

	/** True when the previous screen is unknown, so every chunk must be sent. */
	boolean mustSendAllChunks();

	void chunksFinished();

	void clearScreen();

	/** The previous screen's pixels of a chunk of the grab area. */
	LogicalArray getLogicalArrayForChunk(int x, int y, int w, int h);

	/** Stores array as the previous screen's pixels of the chunk last asked for. */
	void setLogicalArrayForPreviousChunk(NonNativeLogicalArray array);
}
