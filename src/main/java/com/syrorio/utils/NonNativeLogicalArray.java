package com.syrorio.utils;

/**
 * A LogicalArray onto an int array in the Java heap.
 */
public class NonNativeLogicalArray extends LogicalArray {
	public int[] source;

	public NonNativeLogicalArray(int width, int height, int[] source, int sourceWidth, int offset) {
		super(width, height, sourceWidth, offset);
		this.source = source;
	}

	/** The window whose top-left corner is (x, y) of the source. */
	public NonNativeLogicalArray(int width, int height, int[] source, int sourceWidth, int x, int y) {
		this(width, height, source, sourceWidth, y * sourceWidth + x);
	}

	public void setSource(int[] source) {
		this.source = source;
	}

	@Override
	public int getXY(int x, int y) {
		return source[getSourceOffset(x, y)];
	}

	@Override
	public void setXY(int x, int y, int value) {
		source[getSourceOffset(x, y)] = value;
	}

	public NonNativeLogicalArray getSubArray(int x, int y, int w, int h) {
		return getSubArray(x, y, w, h, null);
	}

	/** The w x h window at (x, y) of this one, reusing reuse when it is given. */
	public NonNativeLogicalArray getSubArray(int x, int y, int w, int h, NonNativeLogicalArray reuse) {
		if (reuse == null) return new NonNativeLogicalArray(w, h, source, sourceWidth, getSourceOffset(x, y));
		reuse.source = source;
		reuse.set(w, h, sourceWidth, getSourceOffset(x, y));
		return reuse;
	}
}
