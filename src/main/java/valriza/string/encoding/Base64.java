package valriza.string.encoding;

/**
 * Standard Base64 (with padding). The methods are static; INSTANCE lets them be called as
 * Base64.INSTANCE.byteArrayToBase64(...) as well.
 */
public class Base64 {
	public static final Base64 INSTANCE = new Base64();

	public static String byteArrayToBase64(byte[] data) {
		return java.util.Base64.getEncoder().encodeToString(data);
	}

	/** Line breaks and other whitespace in the text are skipped. */
	public static byte[] base64ToByteArray(String s) {
		return java.util.Base64.getMimeDecoder().decode(s);
	}
}
