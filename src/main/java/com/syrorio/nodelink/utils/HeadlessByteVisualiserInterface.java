package com.syrorio.nodelink.utils;

/**
 * Takes a stream of bytes one at a time, for example to draw or record them for debugging.
 */
public interface HeadlessByteVisualiserInterface {

	public void write(byte b);

}
