package com.syrorio.nodelink.utils;

/**
 * Big-endian numbers read from and written into byte arrays at a given offset (the order
 * DataUtils uses on streams).
 */
public class ByteArrayUtils {

	public static void writeLong(byte[] b, int off, long v) {
		for (int i = 7; i >= 0; i--) {
			b[off + i] = (byte) v;
			v >>>= 8;
		}
	}

	public static long readLong(byte[] b, int off) {
		long v = 0;
		for (int i = 0; i < 8; i++) {
			v = (v << 8) | (b[off + i] & 0xff);
		}
		return v;
	}

	public static void writeInt(byte[] b, int off, int v) {
		b[off] = (byte) (v >>> 24);
		b[off + 1] = (byte) (v >>> 16);
		b[off + 2] = (byte) (v >>> 8);
		b[off + 3] = (byte) v;
	}

	public static int readInt(byte[] b, int off) {
		return ((b[off] & 0xff) << 24) | ((b[off + 1] & 0xff) << 16) | ((b[off + 2] & 0xff) << 8) | (b[off + 3] & 0xff);
	}

	public static void writeShort(byte[] b, int off, short v) {
		b[off] = (byte) (v >>> 8);
		b[off + 1] = (byte) v;
	}

	public static short readShort(byte[] b, int off) {
		return (short) (((b[off] & 0xff) << 8) | (b[off + 1] & 0xff));
	}

	public static void writeUnsignedByte(byte[] b, int off, int v) {
		b[off] = (byte) v;
	}

	public static int readUnsignedByte(byte[] b, int off) {
		return b[off] & 0xff;
	}
}
