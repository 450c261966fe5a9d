package com.syrorio.utils.crc;

import java.io.OutputStream;

/**
 * Discards what is written to it, keeping only its CRC-64.
 */
public class CRCOutputStream extends OutputStream {
	private final CRC64 crc = new CRC64();

	@Override
	public void write(int b) {
		crc.add((byte) b);
	}

	@Override
	public void write(byte[] b, int off, int len) {
		crc.add(b, off, len);
	}

	/** The CRC of everything written so far, as CRC64.getDigest gives it. */
	public byte[] getDigest() {
		return crc.getDigest();
	}
}
