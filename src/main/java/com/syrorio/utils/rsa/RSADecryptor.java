package com.syrorio.utils.rsa;

import java.io.ByteArrayOutputStream;
import java.math.BigInteger;

/**
 * Decrypts what RSAEncryptor wrote, with the CRT private key {P, Q, dP, dQ, P^-1 mod Q, n}.
 */
public class RSADecryptor implements RSAConstants {
	private final BigInteger p, q, dp, dq, pinv, n;
	private final int k;

	public RSADecryptor(BigInteger[] privkeycrt) {
		p = privkeycrt[0];
		q = privkeycrt[1];
		dp = privkeycrt[2];
		dq = privkeycrt[3];
		pinv = privkeycrt[4];
		n = privkeycrt[5];
		k = (n.bitLength() + 7) / 8;
	}

	/** Returns null when the data is not a whole number of valid blocks for this key. */
	public byte[] decrypt(byte[] data) {
		if (data.length == 0 || data.length % k != 0) return null;
		ByteArrayOutputStream bout = new ByteArrayOutputStream();
		byte[] c = new byte[k];
		for (int off = 0; off < data.length; off += k) {
			System.arraycopy(data, off, c, 0, k);
			BigInteger C = new BigInteger(1, c);
			BigInteger m1 = C.modPow(dp, p);
			BigInteger m2 = C.modPow(dq, q);
			BigInteger h = pinv.multiply(m2.subtract(m1)).mod(q);
			byte[] m = m1.add(h.multiply(p)).toByteArray();
			// Block layout 00 02 pad 00 data; toByteArray drops the leading zero.
			byte[] block = new byte[k];
			int ml = Math.min(m.length, k);
			System.arraycopy(m, m.length - ml, block, k - ml, ml);
			if (block[0] != 0 || block[1] != 2) return null;
			int i = 2;
			while (i < k && block[i] != 0) i++;
			if (i - 2 < MIN_PADDING || i >= k) return null;
			bout.write(block, i + 1, k - i - 1);
		}
		return bout.toByteArray();
	}
}
