package utils.stream;

import java.io.ByteArrayOutputStream;
import java.io.EOFException;
import java.io.IOException;
import java.io.InputStream;

/**
 * A ByteArrayOutputStream that hands out its internal buffer instead of a copy. Only the first
 * size() bytes of getByteArray() are valid.
 */
public class OpenByteArrayOutputStream extends ByteArrayOutputStream {

	public OpenByteArrayOutputStream() {
		super();
	}

	public OpenByteArrayOutputStream(int size) {
		super(size);
	}

	public byte[] getByteArray() {
		return buf;
	}

	/**
	 * Appends exactly n bytes read from in, using buf as the transfer buffer.
	 */
	public void pullBytes(InputStream in, byte[] buf, int n) throws IOException {
		while (n > 0) {
			int r = in.read(buf, 0, Math.min(buf.length, n));
			if (r < 0) throw new EOFException();
			write(buf, 0, r);
			n -= r;
		}
	}
}
