package com.syrorio.utils.streamenc;

/**
 * Decides how a ChunkFilterOutputStream cuts its data and how it gives way between the pieces.
 * A low priority filter cuts writes into small chunks and yields after each, so that streams
 * sharing the same connection are not held up behind a large write.
 */
public class ChunkFilter {
	private final int chunkSize;
	private final long pauseMS;

	/** 8 KB chunks, yielding (but not sleeping) between them. */
	public ChunkFilter() {
		this(8192, 0);
	}

	public ChunkFilter(int chunkSize, long pauseMS) {
		this.chunkSize = Math.max(1, chunkSize);
		this.pauseMS = pauseMS;
	}

	public int getChunkSize() {
		return chunkSize;
	}

	/** Called after each chunk has been written and flushed. */
	public void afterChunk() {
		if (pauseMS > 0) {
			try {
				Thread.sleep(pauseMS);
			} catch (InterruptedException x) {
				Thread.currentThread().interrupt();
			}
		} else {
			Thread.yield();
		}
	}
}
