package utils.progtools.arrays;

import java.util.zip.CRC32;

/**
 * Arrays as text for logs.
 */
public class ArrayPrinter {
	/** For example "[a, b]"; null gives "null". */
	public static String print(Object[] array) {
		return java.util.Arrays.toString(array);
	}

	/** Short text that identifies a byte array: its length and a CRC32 of its contents. */
	public static String createIdentifyingHash(byte[] data) {
		if (data == null) return "null";
		CRC32 crc = new CRC32();
		crc.update(data);
		return data.length + "b/" + Long.toHexString(crc.getValue());
	}
}
