package com.syrorio.nodelink.utils;

import java.io.ByteArrayOutputStream;

/**
 * A byte array output stream whose buffer can be read in place, without the copy toByteArray
 * makes.
 */
public class DEBOS extends ByteArrayOutputStream {

	public byte[] getBuffer() {
		return buf;
	}
}
