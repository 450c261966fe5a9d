package com.syrorio.utils.rsa;

/**
 * Constants of the RSA block format used by RSAEncryptor and RSADecryptor: each block is
 * 0x00 0x02, at least MIN_PADDING non-zero random bytes, 0x00, then the data.
 */
public interface RSAConstants {
	int MIN_PADDING = 8;
	int OVERHEAD = MIN_PADDING + 3;
}
