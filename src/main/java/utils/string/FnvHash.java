package utils.string;

/**
 * 32-bit FNV-1a hash of bytes, started from the FNV offset basis mixed with a seed.
 */
public class FnvHash {

	public static int hash(byte[] data, int seed) {
		return hash(data, 0, data.length, seed);
	}

	public static int hash(byte[] data, int off, int len, int seed) {
		int h = 0x811C9DC5 ^ seed;
		for (int i = off; i < off + len; i++) {
			h ^= data[i] & 0xff;
			h *= 0x01000193;
		}
		return h;
	}
}
