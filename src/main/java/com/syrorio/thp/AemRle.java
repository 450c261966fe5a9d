package com.syrorio.thp;

import utils.stream.OpenByteArrayOutputStream;

/**
 * The run length coding of screen data (compression GC.COMP_RLE), in PackBits form: a control
 * byte n from 0 to 127 is followed by n + 1 bytes taken as they are; n from -127 to -1 is
 * followed by one byte repeated 1 - n times; -128 is skipped.
 */
public class AemRle {
	private final OpenByteArrayOutputStream out = new OpenByteArrayOutputStream();

	public synchronized byte[] decompress(byte[] dat) {
		out.reset();
		int i = 0;
		while (i < dat.length) {
			int n = dat[i++];
			if (n >= 0) {
				out.write(dat, i, n + 1);
				i += n + 1;
			} else if (n != -128) {
				byte b = dat[i++];
				for (int k = 0; k < 1 - n; k++) out.write(b);
			}
		}
		return out.toByteArray();
	}
}
