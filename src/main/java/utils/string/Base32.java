package utils.string;

/**
 * RFC 4648 Base32, as authenticator apps use for TOTP secrets.
 */
public class Base32 {

	public static String encode(byte[] data) {
		return org.bouncycastle.util.encoders.Base32.toBase32String(data);
	}

	public static byte[] decode(String s) {
		return org.bouncycastle.util.encoders.Base32.decode(s);
	}
}
