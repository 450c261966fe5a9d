package com.syrorio.nodelink.utils;

import java.io.ByteArrayOutputStream;
import java.io.EOFException;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * Big-endian numbers, length-prefixed byte arrays and strings on streams. A string or array is
 * written as an int length followed by its bytes (strings in UTF-8), so every writeX has a
 * matching readX (the N forms refuse lengths over a maximum).
 */
public class DataUtils {

	private static int read(InputStream in) throws IOException {
		int b = in.read();
		if (b == -1) {
			throw new EOFException();
		}
		return b;
	}

	public static void writeInt(OutputStream out, int v) throws IOException {
		out.write(v >>> 24);
		out.write(v >>> 16);
		out.write(v >>> 8);
		out.write(v);
	}

	public static void writeInt(byte[] b, int v) {
		ByteArrayUtils.writeInt(b, 0, v);
	}

	public static int readInt(InputStream in) throws IOException {
		return (read(in) << 24) | (read(in) << 16) | (read(in) << 8) | read(in);
	}

	public static void writeLong(OutputStream out, long v) throws IOException {
		writeInt(out, (int) (v >>> 32));
		writeInt(out, (int) v);
	}

	public static long readLong(InputStream in) throws IOException {
		return ((long) readInt(in) << 32) | (readInt(in) & 0xffffffffL);
	}

	public static void writeShort(OutputStream out, short v) throws IOException {
		out.write(v >>> 8);
		out.write(v);
	}

	public static void writeBoolean(OutputStream out, boolean b) throws IOException {
		out.write(b ? 1 : 0);
	}

	public static boolean readBoolean(InputStream in) throws IOException {
		return read(in) != 0;
	}

	public static void writeBytes(OutputStream out, byte[] b) throws IOException {
		writeInt(out, b.length);
		out.write(b);
	}

	/**
	 * Reads exactly len bytes.
	 */
	public static byte[] readBytes(InputStream in, int len) throws IOException {
		byte[] b = new byte[len];
		int got = 0;
		while (got < len) {
			int n = in.read(b, got, len - got);
			if (n == -1) {
				throw new EOFException();
			}
			got += n;
		}
		return b;
	}

	/**
	 * Reads an array written by writeBytes.
	 */
	public static byte[] readBytes(InputStream in) throws IOException {
		return readNBytes(in, Integer.MAX_VALUE);
	}

	public static byte[] readNBytes(InputStream in, int max) throws IOException {
		int len = readInt(in);
		if (len < 0 || len > max) {
			throw new IOException("Bad data length " + len + " (max " + max + ")");
		}
		return readBytes(in, len);
	}

	public static void writeString(OutputStream out, String s) throws IOException {
		writeBytes(out, s.getBytes("UTF-8"));
	}

	public static void writeStringUTF8(OutputStream out, String s) throws IOException {
		writeString(out, s);
	}

	public static String readNString(InputStream in, int max) throws IOException {
		return new String(readNBytes(in, max), "UTF-8");
	}

	public static String readNStringUTF8(InputStream in, int max) throws IOException {
		return readNString(in, max);
	}

	public static String readStringUTF8(InputStream in) throws IOException {
		return readNString(in, Integer.MAX_VALUE);
	}

	/**
	 * One line without its end (LF, or CR LF); at the end of the stream, what was read so far.
	 */
	public static byte[] readLine(InputStream in) throws IOException {
		ByteArrayOutputStream bout = new ByteArrayOutputStream();
		int b;
		while ((b = in.read()) != -1 && b != '\n') {
			bout.write(b);
		}
		byte[] line = bout.toByteArray();
		if (line.length > 0 && line[line.length - 1] == '\r') {
			return java.util.Arrays.copyOf(line, line.length - 1);
		}
		return line;
	}

	public static byte[] readAll(InputStream in) throws IOException {
		ByteArrayOutputStream bout = new ByteArrayOutputStream();
		byte[] buf = new byte[8192];
		int n;
		while ((n = in.read(buf)) != -1) {
			bout.write(buf, 0, n);
		}
		return bout.toByteArray();
	}
}
