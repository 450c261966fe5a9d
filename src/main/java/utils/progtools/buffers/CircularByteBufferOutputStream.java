package utils.progtools.buffers;

import java.io.IOException;
import java.io.InterruptedIOException;
import java.io.OutputStream;

/**
 * Writes into a CircularByteBuffer.
 */
public class CircularByteBufferOutputStream extends OutputStream {
	private final CircularByteBuffer buffer;

	public CircularByteBufferOutputStream(CircularByteBuffer buffer) {
		this.buffer = buffer;
	}

	@Override
	public void write(int b) throws IOException {
		write(new byte[] {(byte) b}, 0, 1);
	}

	@Override
	public void write(byte[] b, int off, int len) throws IOException {
		try {
			buffer.push(b, off, len);
		} catch (InterruptedException x) {
			throw new InterruptedIOException();
		}
	}
}
