package com.syrorio.utils;

/**
 * A width x height window onto a larger array of ARGB pixels laid out in rows of sourceWidth,
 * starting at offset.
 */
public abstract class LogicalArray {
	protected int width, height, sourceWidth, offset;

	protected LogicalArray(int width, int height, int sourceWidth, int offset) {
		set(width, height, sourceWidth, offset);
	}

	protected void set(int width, int height, int sourceWidth, int offset) {
		this.width = width;
		this.height = height;
		this.sourceWidth = sourceWidth;
		this.offset = offset;
	}

	public int getWidth() {
		return width;
	}

	public int getHeight() {
		return height;
	}

	/** The index in the source array of pixel (x, y) of this window. */
	public int getSourceOffset(int x, int y) {
		return offset + y * sourceWidth + x;
	}

	public abstract int getXY(int x, int y);

	public abstract void setXY(int x, int y, int value);
}
