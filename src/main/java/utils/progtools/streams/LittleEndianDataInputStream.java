package utils.progtools.streams;

import java.io.EOFException;
import java.io.FilterInputStream;
import java.io.IOException;
import java.io.InputStream;

/**
 * Reads values stored least significant byte first, the reverse of java.io.DataInputStream.
 */
public class LittleEndianDataInputStream extends FilterInputStream {

	public LittleEndianDataInputStream(InputStream in) {
		super(in);
	}

	/** The next byte as 0 to 255, as colour components and counts are unsigned. */
	public int readByte() throws IOException {
		int b = in.read();
		if (b < 0) throw new EOFException();
		return b;
	}

	public short readShort() throws IOException {
		int low = readByte();
		return (short) (low | (readByte() << 8));
	}

	public int readInt() throws IOException {
		int low = readShort() & 0xFFFF;
		return low | ((readShort() & 0xFFFF) << 16);
	}
}
