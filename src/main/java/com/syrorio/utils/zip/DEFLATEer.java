package com.syrorio.utils.zip;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.util.zip.DataFormatException;
import java.util.zip.Inflater;

/**
 * DEFLATE (zlib format) decompression of byte arrays.
 */
public class DEFLATEer {

	public static byte[] s_decompress(byte[] data) throws IOException {
		Inflater inf = new Inflater();
		try {
			inf.setInput(data);
			ByteArrayOutputStream bout = new ByteArrayOutputStream(data.length * 3);
			byte[] buf = new byte[16384];
			while (!inf.finished()) {
				int n = inf.inflate(buf);
				if (n == 0 && (inf.needsInput() || inf.needsDictionary())) throw new IOException("Truncated DEFLATE data");
				bout.write(buf, 0, n);
			}
			return bout.toByteArray();
		} catch (DataFormatException x) {
			throw new IOException(x);
		} finally {
			inf.end();
		}
	}
}
