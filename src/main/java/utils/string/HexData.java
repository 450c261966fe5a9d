package utils.string;

import java.util.HexFormat;

/**
 * Hex text for bytes and strings. Bytes become two lower-case digits each. A string becomes four
 * digits per char (its UTF-16 value), which is not the same as the hex of its UTF-8 bytes.
 */
public class HexData {

	public static String byteArrayToHexString(byte[] data) {
		return HexFormat.of().formatHex(data);
	}

	/** Upper- and lower-case digits are both read. */
	public static byte[] hexStringToByteArray(String hex) {
		return HexFormat.of().parseHex(hex);
	}

	public static String stringToHexString(String s) {
		StringBuilder sb = new StringBuilder(s.length() * 4);
		for (int i = 0; i < s.length(); i++) {
			sb.append(HexFormat.of().toHexDigits(s.charAt(i)));
		}
		return sb.toString();
	}

	public static String hexStringToString(String hex) {
		StringBuilder sb = new StringBuilder(hex.length() / 4);
		for (int i = 0; i + 4 <= hex.length(); i += 4) {
			sb.append((char) HexFormat.fromHexDigits(hex, i, i + 4));
		}
		return sb.toString();
	}
}
