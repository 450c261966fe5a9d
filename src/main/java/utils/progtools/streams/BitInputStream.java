package utils.progtools.streams;

import java.io.EOFException;
import java.io.IOException;
import java.io.InputStream;

/**
 * Reads values of any number of bits, most significant bit of each byte first.
 */
public class BitInputStream {
	private final InputStream in;
	private int current = 0;
	private int bitsLeft = 0;

	public BitInputStream(InputStream in) {
		this.in = in;
	}

	public int readBits(int count) throws IOException {
		int value = 0;
		for (int i = 0; i < count; i++) {
			if (bitsLeft == 0) {
				current = in.read();
				if (current < 0) throw new EOFException();
				bitsLeft = 8;
			}
			bitsLeft--;
			value = (value << 1) | ((current >> bitsLeft) & 1);
		}
		return value;
	}
}
