package utils.string;

import java.util.Base64;

/**
 * Base64 with the URL- and filename-safe alphabet ("-" and "_" in place of "+" and "/"), padded.
 */
public class WebBase64 {

	public static String byteArrayToBase64(byte[] data) {
		return Base64.getUrlEncoder().encodeToString(data);
	}

	public static byte[] base64ToByteArray(String s) {
		return Base64.getUrlDecoder().decode(s);
	}
}
