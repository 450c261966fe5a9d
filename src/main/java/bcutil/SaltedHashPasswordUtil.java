package bcutil;

import java.io.IOException;
import java.security.GeneralSecurityException;
import java.security.MessageDigest;
import java.util.Base64;

import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.PBEKeySpec;

/**
 * Salted password hashes (PBKDF2 with HMAC-SHA256), stored as "iterations:salt:hash" with the
 * salt and hash in Base64.
 */
public class SaltedHashPasswordUtil {
	private static final int ITERATIONS = 20000;

	public static String hashPassword(String password) throws IOException {
		byte[] salt = new byte[16];
		BCUtil.getSecureRandom().nextBytes(salt);
		return ITERATIONS + ":" + Base64.getEncoder().encodeToString(salt) + ":"
				+ Base64.getEncoder().encodeToString(hash(password, salt, ITERATIONS));
	}

	public static boolean checkHashMatchesPassword(String saltedHash, String password) throws IOException {
		String[] parts = saltedHash.split(":");
		if (parts.length != 3) throw new IOException("Not a salted hash");
		try {
			byte[] salt = Base64.getDecoder().decode(parts[1]);
			byte[] expected = Base64.getDecoder().decode(parts[2]);
			return MessageDigest.isEqual(expected, hash(password, salt, Integer.parseInt(parts[0])));
		} catch (IllegalArgumentException x) {
			throw new IOException("Not a salted hash", x);
		}
	}

	private static byte[] hash(String password, byte[] salt, int iterations) throws IOException {
		try {
			PBEKeySpec spec = new PBEKeySpec(password.toCharArray(), salt, iterations, 256);
			return SecretKeyFactory.getInstance("PBKDF2WithHmacSHA256").generateSecret(spec).getEncoded();
		} catch (GeneralSecurityException x) {
			throw new IOException(x);
		}
	}
}
