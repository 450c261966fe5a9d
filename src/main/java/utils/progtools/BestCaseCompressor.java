package utils.progtools;

import java.io.ByteArrayOutputStream;
import java.util.Arrays;
import java.util.zip.DataFormatException;
import java.util.zip.Deflater;
import java.util.zip.Inflater;

/**
 * Deflates data only when that makes it smaller. The first byte tells how the rest is held: 0 as
 * given, 1 deflated.
 */
public class BestCaseCompressor {

	public static byte[] compress(byte[] data) {
		Deflater deflater = new Deflater(Deflater.BEST_COMPRESSION);
		ByteArrayOutputStream out = new ByteArrayOutputStream(data.length / 2 + 16);
		out.write(1);
		byte[] buf = new byte[8192];
		try {
			deflater.setInput(data);
			deflater.finish();
			// Gives up as soon as the output is no smaller than the input.
			while (!deflater.finished() && out.size() <= data.length) {
				int n = deflater.deflate(buf);
				out.write(buf, 0, n);
			}
			if (deflater.finished() && out.size() <= data.length) return out.toByteArray();
		} finally {
			deflater.end();
		}
		byte[] stored = new byte[data.length + 1];
		System.arraycopy(data, 0, stored, 1, data.length);
		return stored;
	}

	public static byte[] decompress(byte[] data) {
		if (data[0] == 0) return Arrays.copyOfRange(data, 1, data.length);
		Inflater inflater = new Inflater();
		ByteArrayOutputStream out = new ByteArrayOutputStream(data.length * 3);
		byte[] buf = new byte[8192];
		try {
			inflater.setInput(data, 1, data.length - 1);
			while (!inflater.finished()) {
				int n = inflater.inflate(buf);
				if (n == 0 && (inflater.needsInput() || inflater.needsDictionary())) throw new IllegalArgumentException("Compressed data is cut short");
				out.write(buf, 0, n);
			}
		} catch (DataFormatException x) {
			throw new IllegalArgumentException("Bad compressed data", x);
		} finally {
			inflater.end();
		}
		return out.toByteArray();
	}
}
