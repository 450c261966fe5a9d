package valriza.stream;

import java.io.EOFException;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * Integers in as few bytes as their size needs: zigzag-encoded (so small negatives stay short),
 * then 7 bits per byte, low bits first, the top bit set on every byte but the last.
 */
public class VariableLengthStreamUtils {

	public static void writeInt(OutputStream out, int n) throws IOException {
		writeLong(out, n);
	}

	public static void writeLong(OutputStream out, long n) throws IOException {
		long v = (n << 1) ^ (n >> 63);
		while ((v & ~0x7FL) != 0) {
			out.write((int) ((v & 0x7F) | 0x80));
			v >>>= 7;
		}
		out.write((int) v);
	}

	public static int readInt(InputStream in) throws IOException {
		return (int) readLong(in);
	}

	public static long readLong(InputStream in) throws IOException {
		long v = 0;
		for (int shift = 0; shift < 64; shift += 7) {
			int b = in.read();
			if (b < 0) throw new EOFException();
			v |= (long) (b & 0x7F) << shift;
			if ((b & 0x80) == 0) return (v >>> 1) ^ -(v & 1);
		}
		throw new IOException("Variable length number too long");
	}
}
