package com.syrorio.utils;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.util.zip.GZIPInputStream;
import java.util.zip.GZIPOutputStream;

/**
 * GZIP-compressed strings.
 */
public class CompressionUtil {

	/** The string in the given encoding, GZIP-compressed; null for a null string or an unknown encoding. */
	public static byte[] compressString(String s, String encoding) {
		if (s == null) return null;
		try {
			ByteArrayOutputStream bout = new ByteArrayOutputStream();
			GZIPOutputStream gout = new GZIPOutputStream(bout);
			gout.write(s.getBytes(encoding));
			gout.close();
			return bout.toByteArray();
		} catch (IOException x) {
			x.printStackTrace();
			return null;
		}
	}

	/** Reverses compressString; null if the data is null or not valid. */
	public static String decompressString(byte[] data, String encoding) {
		if (data == null) return null;
		try {
			GZIPInputStream gin = new GZIPInputStream(new ByteArrayInputStream(data));
			ByteArrayOutputStream bout = new ByteArrayOutputStream();
			byte[] buf = new byte[8192];
			int n;
			while ((n = gin.read(buf)) > 0) bout.write(buf, 0, n);
			return new String(bout.toByteArray(), encoding);
		} catch (IOException x) {
			x.printStackTrace();
			return null;
		}
	}
}
