package utils.progtools;

import java.io.IOException;
import java.nio.ByteBuffer;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

import utils.progtools.buffers.BufferUtils;

public class HashUtil {
	public static byte[] sha256Hash(byte[] data) {
		return hash(data, "SHA-256");
	}
	public static byte[] sha1Hash(byte[] data) {
		return hash(data, "SHA-1");
	}

	/**
	 * Get a hash of the input data in the form specified
	 * @param data
	 * @param algorithm
	 * @return byte[] hash OR NULL if invalid algorithm
	 */
	private static byte[] hash(byte[] data, String algorithm) {
		MessageDigest md;
		try {
			md = MessageDigest.getInstance(algorithm);
		} catch (NoSuchAlgorithmException e) {
			//Should be unexpected. 
			return null;
		}
		return md.digest(data); 
		
	}
	
	/**
	 * Get a 64 bit long of the input data 
	 * @param dat
	 * @return
	 * @throws IOException
	 */
	public static long hashLong(byte[] dat) throws IOException {
		// A SHA-256 digest is 32 bytes. The long comes from its first 8 bytes, read big-endian,
		// which is ByteBuffer's default.
		ByteBuffer buffer = ByteBuffer.allocate(32);
		buffer.put(sha256Hash(dat));
		BufferUtils.flip(buffer);
		return buffer.getLong();
	}
}
