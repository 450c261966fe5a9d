package com.syrorio.shelp.util;

import com.syrorio.utils.LogicalArray;

import utils.progtools.MemoryCache;

/**
 * Screen chunks the technician side keeps by hash, so the customer side can send a hash in place
 * of a chunk it sent before. The customer side keeps the same bounded cache, so both drop the
 * same chunks. A chunk is stored as its ARGB pixels, 4 bytes each, row by row.
 */
public class ProcessCache {
	/** The size of the chunk cache the customer side keeps. */
	public static final long CUSTOMER_SIDE_CACHE_BYTES = 32L * 1024 * 1024;
	/** The size of the larger technician side cache. */
	public static final long TECHNICIAN_SIDE_CACHE_BYTES = 256L * 1024 * 1024;

	private final MemoryCache cache;

	private ProcessCache(long maxSize) {
		cache = new MemoryCache(maxSize);
	}

	public static ProcessCache forkProcessCacheTechnicianSide() {
		return new ProcessCache(TECHNICIAN_SIDE_CACHE_BYTES);
	}

	public static MemoryCache getEquivalentCacheCustomerSide() {
		return new MemoryCache(CUSTOMER_SIDE_CACHE_BYTES);
	}

	public static long getStoredChunkSize(LogicalArray la) {
		return 4L * la.getWidth() * la.getHeight();
	}

	public static byte[] storeLogicalArray(LogicalArray la) {
		int w = la.getWidth(), h = la.getHeight();
		byte[] dat = new byte[4 * w * h];
		int i = 0;
		for (int y = 0; y < h; y++) {
			for (int x = 0; x < w; x++) {
				int v = la.getXY(x, y);
				dat[i++] = (byte) (v >>> 24);
				dat[i++] = (byte) (v >>> 16);
				dat[i++] = (byte) (v >>> 8);
				dat[i++] = (byte) v;
			}
		}
		return dat;
	}

	/** Writes a stored chunk into la; a chunk that is not cached (null) throws NullPointerException. */
	public static void loadLogicalArray(byte[] dat, LogicalArray la) {
		int w = la.getWidth(), h = la.getHeight();
		int i = 0;
		for (int y = 0; y < h; y++) {
			for (int x = 0; x < w; x++) {
				la.setXY(x, y, (dat[i] & 0xff) << 24 | (dat[i + 1] & 0xff) << 16 | (dat[i + 2] & 0xff) << 8 | (dat[i + 3] & 0xff));
				i += 4;
			}
		}
	}

	public void addToCache(long hash, LogicalArray la) {
		cache.addToCache(hash, storeLogicalArray(la), getStoredChunkSize(la));
	}

	public void readFromCache(long hash, LogicalArray la) {
		loadLogicalArray((byte[]) cache.getFromCache(hash), la);
	}

	public void clear() {
		cache.clear();
	}
}
