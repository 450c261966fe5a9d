package com.syrorio.utils.zip;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.util.zip.Deflater;
import java.util.zip.GZIPInputStream;
import java.util.zip.GZIPOutputStream;

/**
 * GZIP compression of byte arrays.
 */
public class GZIPer {

	public byte[] compress(byte[] data) throws IOException {
		return s_compress(data, 0, data.length);
	}

	public byte[] decompress(byte[] data) throws IOException {
		return s_decompress(data);
	}

	public static byte[] s_compress(byte[] data) throws IOException {
		return s_compress(data, 0, data.length);
	}

	public static byte[] s_compress(byte[] data, int off, int len) throws IOException {
		return compress(data, off, len, Deflater.DEFAULT_COMPRESSION);
	}

	/** level runs from 0.0 (store only) to 1.0 (best compression). */
	public static byte[] compress(byte[] data, double level) throws IOException {
		return compress(data, 0, data.length, (int) Math.round(Math.max(0, Math.min(1, level)) * 9));
	}

	private static byte[] compress(byte[] data, int off, int len, final int level) throws IOException {
		ByteArrayOutputStream bout = new ByteArrayOutputStream(len / 2 + 64);
		GZIPOutputStream gout = new GZIPOutputStream(bout) {
			{
				def.setLevel(level);
			}
		};
		gout.write(data, off, len);
		gout.close();
		return bout.toByteArray();
	}

	public static byte[] s_decompress(byte[] data) throws IOException {
		GZIPInputStream gin = new GZIPInputStream(new ByteArrayInputStream(data));
		ByteArrayOutputStream bout = new ByteArrayOutputStream(data.length * 3);
		byte[] buf = new byte[16384];
		int n;
		while ((n = gin.read(buf)) > 0) bout.write(buf, 0, n);
		return bout.toByteArray();
	}
}
