package com.syrorio.utils.crc;

/**
 * The standard CRC-32 (as in zip files) of the bytes added so far.
 */
public class CRC32 {
	private final java.util.zip.CRC32 crc = new java.util.zip.CRC32();

	public void reset() {
		crc.reset();
	}

	public void add(byte[] dat) {
		crc.update(dat, 0, dat.length);
	}

	public int getVal32() {
		return (int) crc.getValue();
	}
}
