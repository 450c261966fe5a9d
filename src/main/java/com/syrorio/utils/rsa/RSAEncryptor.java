package com.syrorio.utils.rsa;

import java.io.ByteArrayOutputStream;
import java.math.BigInteger;
import java.security.SecureRandom;

/**
 * Encrypts data of any length with an RSA public key {n, e}, in blocks of the modulus size.
 */
public class RSAEncryptor implements RSAConstants {
	private static final SecureRandom RANDOM = new SecureRandom();
	private final BigInteger n, e;
	private final int k;

	public RSAEncryptor(BigInteger[] pubkey) {
		n = pubkey[0];
		e = pubkey[1];
		k = (n.bitLength() + 7) / 8;
	}

	public byte[] encrypt(byte[] data) {
		int chunk = k - OVERHEAD;
		ByteArrayOutputStream bout = new ByteArrayOutputStream();
		int off = 0;
		do {
			int len = Math.min(chunk, data.length - off);
			byte[] block = new byte[k];
			block[1] = 2;
			int pad = k - 3 - len;
			for (int i = 0; i < pad; i++) {
				byte r;
				do {
					r = (byte) RANDOM.nextInt(256);
				} while (r == 0);
				block[2 + i] = r;
			}
			System.arraycopy(data, off, block, 3 + pad, len);
			byte[] c = new BigInteger(1, block).modPow(e, n).toByteArray();
			// Fixed-size output blocks: strip a sign byte or left-pad with zeros.
			byte[] out = new byte[k];
			int cl = Math.min(c.length, k);
			System.arraycopy(c, c.length - cl, out, k - cl, cl);
			bout.write(out, 0, k);
			off += len;
		} while (off < data.length);
		return bout.toByteArray();
	}
}
