package utils.dataservice.gziplist.util;

/**
 * Doubles to and from 8 bytes, most significant first.
 */
public class TypeCoverter {

	public static void doubleToByte(double d, byte[] b, int off) {
		long v = Double.doubleToRawLongBits(d);
		for (int i = 7; i >= 0; i--) {
			b[off + i] = (byte) v;
			v >>>= 8;
		}
	}

	public static double byteToDouble(byte[] b) {
		return byteToDouble(b, 0);
	}

	public static double byteToDouble(byte[] b, int off) {
		long v = 0;
		for (int i = 0; i < 8; i++)
			v = (v << 8) | (b[off + i] & 0xFF);
		return Double.longBitsToDouble(v);
	}

}
