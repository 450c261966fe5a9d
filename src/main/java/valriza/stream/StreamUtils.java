package valriza.stream;

import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.EOFException;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;

/**
 * Reading and writing of numbers, byte blocks and strings on plain streams. Numbers are big-endian
 * as with DataInput/DataOutput; byte blocks and strings are written as an int length followed by
 * the bytes.
 */
public class StreamUtils {

	public static void writeInt(OutputStream out, int n) throws IOException {
		new DataOutputStream(out).writeInt(n);
	}

	public static int readInt(InputStream in) throws IOException {
		return new DataInputStream(in).readInt();
	}

	public static void writeLong(OutputStream out, long n) throws IOException {
		new DataOutputStream(out).writeLong(n);
	}

	public static long readLong(InputStream in) throws IOException {
		return new DataInputStream(in).readLong();
	}

	public static void writeShort(OutputStream out, short n) throws IOException {
		new DataOutputStream(out).writeShort(n);
	}

	public static short readShort(InputStream in) throws IOException {
		return new DataInputStream(in).readShort();
	}

	public static void writeBoolean(OutputStream out, boolean b) throws IOException {
		out.write(b ? 1 : 0);
	}

	public static boolean readBoolean(InputStream in) throws IOException {
		return new DataInputStream(in).readBoolean();
	}

	public static double readDouble(InputStream in) throws IOException {
		return Double.longBitsToDouble(readLong(in));
	}

	public static void writeDoubleArray(OutputStream out, double[] d) throws IOException {
		writeInt(out, d.length);
		for (double v : d) writeLong(out, Double.doubleToLongBits(v));
	}

	/** Reads an array written by writeDoubleArray into target; values beyond its length are skipped. */
	public static void readDoubleArray(InputStream in, double[] target) throws IOException {
		int n = readInt(in);
		for (int i = 0; i < n; i++) {
			double v = readDouble(in);
			if (i < target.length) target[i] = v;
		}
	}

	public static void writeLongArray(OutputStream out, long[] l) throws IOException {
		writeInt(out, l.length);
		for (long v : l) writeLong(out, v);
	}

	public static long[] readLongArray(InputStream in) throws IOException {
		long[] l = new long[readInt(in)];
		for (int i = 0; i < l.length; i++) l[i] = readLong(in);
		return l;
	}

	/** Reads an array written by writeLongArray into target; values beyond its length are skipped. */
	public static void readLongArray(InputStream in, long[] target) throws IOException {
		int n = readInt(in);
		for (int i = 0; i < n; i++) {
			long v = readLong(in);
			if (i < target.length) target[i] = v;
		}
	}

	// ------------------------------------------------------------ byte blocks

	public static void writeBytes(OutputStream out, byte[] b) throws IOException {
		writeBytes(out, b, 0, b.length);
	}

	public static void writeBytes(OutputStream out, byte[] b, int off, int len) throws IOException {
		writeInt(out, len);
		out.write(b, off, len);
	}

	/** Reads a block written by writeBytes. */
	public static byte[] readBytes(InputStream in) throws IOException {
		return readNBytes(in, Integer.MAX_VALUE);
	}

	/** Reads exactly len raw bytes. */
	public static byte[] readBytes(InputStream in, int len) throws IOException {
		byte[] b = new byte[len];
		new DataInputStream(in).readFully(b);
		return b;
	}

	/** Reads a block written by writeBytes, refusing one longer than max. */
	public static byte[] readNBytes(InputStream in, int max) throws IOException {
		int n = readInt(in);
		if (n < 0 || n > max) throw new IOException("Block of " + n + " bytes is over the limit of " + max);
		return readBytes(in, n);
	}

	// ------------------------------------------------------------ strings

	public static void writeString(OutputStream out, String s, Charset cs) throws IOException {
		writeBytes(out, s.getBytes(cs));
	}

	public static String readNString(InputStream in, int maxLengthBytes, Charset cs) throws IOException {
		return new String(readNBytes(in, maxLengthBytes), cs);
	}

	public static void writeStringUTF8(OutputStream out, String s) throws IOException {
		writeString(out, s, StandardCharsets.UTF_8);
	}

	public static String readStringUTF8(InputStream in) throws IOException {
		return readNString(in, Integer.MAX_VALUE, StandardCharsets.UTF_8);
	}

	public static String readNStringUTF8(InputStream in, int maxLengthBytes) throws IOException {
		return readNString(in, maxLengthBytes, StandardCharsets.UTF_8);
	}

	/** Writes the string's bytes only, with no length before them. */
	public static void writeStringISO88591WithoutSize(OutputStream out, String s) throws IOException {
		out.write(s.getBytes(StandardCharsets.ISO_8859_1));
	}

	// ------------------------------------------------------------ whole streams

	/** Reads until the end of the stream; the stream is not closed. */
	public static byte[] readAll(InputStream in) throws IOException {
		ByteArrayOutputStream bout = new ByteArrayOutputStream();
		byte[] buf = new byte[65536];
		int n;
		while ((n = in.read(buf)) >= 0) bout.write(buf, 0, n);
		return bout.toByteArray();
	}

	public static byte[] readAllAndClose(InputStream in) throws IOException {
		try {
			return readAll(in);
		} finally {
			in.close();
		}
	}

	public static byte[] readAllAvailable(InputStream in) throws IOException {
		return readAll(in);
	}

	public static String readAllAsString(InputStream in) throws IOException {
		return new String(readAll(in), Charset.defaultCharset());
	}

	public static String readAllAsStringUTF8(InputStream in) throws IOException {
		return new String(readAll(in), StandardCharsets.UTF_8);
	}

	public static String readAllAsStringISO88951(InputStream in) throws IOException {
		return new String(readAll(in), StandardCharsets.ISO_8859_1);
	}

	public static String readAllAsStringASCII(InputStream in) throws IOException {
		return new String(readAll(in), StandardCharsets.US_ASCII);
	}

	// ------------------------------------------------------------ lines

	/**
	 * Reads up to and without the next "\n" (a "\r" before it is dropped too). At the end of the
	 * stream a line cut short is returned as it is; with nothing read, EOFException is thrown.
	 */
	public static ByteArrayOutputStream readLineToBout(InputStream in) throws IOException {
		ByteArrayOutputStream bout = new ByteArrayOutputStream();
		int b;
		boolean any = false;
		while ((b = in.read()) >= 0) {
			any = true;
			if (b == '\n') break;
			bout.write(b);
		}
		if (!any) throw new EOFException("End of stream before a line");
		byte[] d = bout.toByteArray();
		if (d.length > 0 && d[d.length - 1] == '\r') {
			bout.reset();
			bout.write(d, 0, d.length - 1);
		}
		return bout;
	}

	public static byte[] readLine(InputStream in) throws IOException {
		return readLineToBout(in).toByteArray();
	}

	public static String readLineAsStringUTF8(InputStream in) throws IOException {
		return new String(readLine(in), StandardCharsets.UTF_8);
	}
}
