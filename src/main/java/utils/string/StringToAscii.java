package utils.string;

public class StringToAscii {

	/** One byte per char: its low 8 bits. */
	public static byte[] stringToAsciiBytes(CharSequence s) {
		byte[] b = new byte[s.length()];
		for (int i = 0; i < b.length; i++) b[i] = (byte) s.charAt(i);
		return b;
	}
}
