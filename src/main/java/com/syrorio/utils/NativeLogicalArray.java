package com.syrorio.utils;

import java.util.Arrays;
import java.util.HashMap;

/**
 * A LogicalArray onto the pixel memory kept for one instance number (see
 * NativeFilteringUtil.WARNING_NEW_NATIVE_ARRAY). Every array made with the same instance number
 * shares that memory, which lasts until releaseMemory.
 */
public class NativeLogicalArray extends LogicalArray {
	private static final HashMap<Integer, int[]> MEMORY = new HashMap<Integer, int[]>();
	private final int instance;

	/** Makes sure the instance's memory holds at least size pixels (keeping what it holds). */
	public NativeLogicalArray(int instance, int width, int height, int size, int sourceWidth, int offset) {
		super(width, height, sourceWidth, offset);
		this.instance = instance;
		synchronized (MEMORY) {
			int[] mem = MEMORY.get(instance);
			if (mem == null || mem.length < size) MEMORY.put(instance, mem == null ? new int[size] : Arrays.copyOf(mem, size));
		}
	}

	private NativeLogicalArray(int instance, int width, int height, int sourceWidth, int offset) {
		super(width, height, sourceWidth, offset);
		this.instance = instance;
	}

	private int[] memory() {
		synchronized (MEMORY) {
			int[] mem = MEMORY.get(instance);
			if (mem == null) {
				mem = new int[0];
				MEMORY.put(instance, mem);
			}
			return mem;
		}
	}

	@Override
	public int getXY(int x, int y) {
		return memory()[getSourceOffset(x, y)];
	}

	@Override
	public void setXY(int x, int y, int value) {
		memory()[getSourceOffset(x, y)] = value;
	}

	public NativeLogicalArray getSubArray(int x, int y, int w, int h) {
		return getSubArray(x, y, w, h, null);
	}

	public NativeLogicalArray getSubArray(int x, int y, int w, int h, NativeLogicalArray reuse) {
		if (reuse == null || reuse.instance != instance) return new NativeLogicalArray(instance, w, h, sourceWidth, getSourceOffset(x, y));
		reuse.set(w, h, sourceWidth, getSourceOffset(x, y));
		return reuse;
	}

	/** Sets every pixel of this window to 0. */
	public void blank() {
		int[] mem = memory();
		for (int y = 0; y < height; y++) {
			int o = getSourceOffset(0, y);
			Arrays.fill(mem, o, o + width, 0);
		}
	}

	/** Copies len pixels from src[srcOffset..] to this memory at myOffset. */
	public void nativeSetScanline(int instance, int[] src, int srcOffset, int myOffset, int len) {
		int[] mem;
		synchronized (MEMORY) {
			mem = MEMORY.get(instance);
		}
		System.arraycopy(src, srcOffset, mem, myOffset, len);
	}

	/** Writes and reads back a pixel of this instance's memory. */
	public boolean workingOk() {
		int[] mem = memory();
		if (mem.length == 0) return false;
		int old = mem[0];
		mem[0] = 0x12345678;
		boolean ok = mem[0] == 0x12345678;
		mem[0] = old;
		return ok;
	}

	public void releaseMemory() {
		synchronized (MEMORY) {
			MEMORY.remove(instance);
		}
	}
}
