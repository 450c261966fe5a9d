package utils.stream;

import java.io.EOFException;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;

/**
 * Reads values as a C program writes them on little-endian machines: ints and longs low byte
 * first, strings as an int byte count and UTF-8 bytes. Every byte read is also kept in a
 * ReadCache, so the caller can feed it to a signature check.
 */
public class CFriendlyStreamUtils {

	public static class ReadCache {
		private byte[] data = new byte[64];
		private int length = 0;

		void add(byte[] b, int len) {
			if (length + len > data.length) data = java.util.Arrays.copyOf(data, Math.max(data.length * 2, length + len));
			System.arraycopy(b, 0, data, length, len);
			length += len;
		}

		public byte[] getByteArray() {
			return data;
		}

		public int getLength() {
			return length;
		}

		public void clear() {
			length = 0;
		}
	}

	private static byte[] read(InputStream in, int n, ReadCache cache) throws IOException {
		byte[] b = new byte[n];
		int got = 0;
		while (got < n) {
			int r = in.read(b, got, n - got);
			if (r < 0) throw new EOFException();
			got += r;
		}
		cache.add(b, n);
		return b;
	}

	private static long littleEndian(byte[] b) {
		long v = 0;
		for (int i = b.length - 1; i >= 0; i--) v = (v << 8) | (b[i] & 0xff);
		return v;
	}

	public static int readInt(InputStream in, ReadCache cache) throws IOException {
		return (int) littleEndian(read(in, 4, cache));
	}

	public static long readLong(InputStream in, ReadCache cache) throws IOException {
		return littleEndian(read(in, 8, cache));
	}

	public static String readString(InputStream in, ReadCache cache) throws IOException {
		int len = readInt(in, cache);
		return new String(read(in, len, cache), StandardCharsets.UTF_8);
	}
}
