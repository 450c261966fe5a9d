package utils.stream;

import java.io.EOFException;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.RandomAccessFile;

/**
 * A two-way byte channel between two processes over two files. Each side appends to its own file
 * and reads the other's: the server writes serverFile and reads clientFile, the client the other
 * way round. The files hold frames of an int length and that many bytes; length -1 means closed.
 * On opening each side writes an empty frame and waits for the other's.
 */
public class MappedChannel {
	private final RandomAccessFile out;
	private final RandomAccessFile in;
	private long readPos = 0;
	private boolean closed = false;

	private final InputStream inputStream = new InputStream() {
		byte[] frame = new byte[0];
		int ptr = 0;

		@Override
		public int read() throws IOException {
			byte[] b = new byte[1];
			return read(b, 0, 1) < 0 ? -1 : b[0] & 0xff;
		}

		@Override
		public int read(byte[] b, int off, int len) throws IOException {
			if (len == 0) return 0;
			while (ptr >= frame.length) {
				frame = nextFrame(0);
				if (frame == null) return -1;
				ptr = 0;
			}
			int n = Math.min(len, frame.length - ptr);
			System.arraycopy(frame, ptr, b, off, n);
			ptr += n;
			return n;
		}
	};

	private final OutputStream outputStream = new OutputStream() {
		@Override
		public void write(int b) throws IOException {
			write(new byte[] { (byte) b }, 0, 1);
		}

		@Override
		public void write(byte[] b, int off, int len) throws IOException {
			writeFrame(b, off, len);
		}
	};

	private MappedChannel(File writeFile, File readFile, long timeoutMS) throws IOException {
		out = new RandomAccessFile(writeFile, "rw");
		out.setLength(0);
		in = new RandomAccessFile(readFile, "rw");
		writeFrame(new byte[0], 0, 0);
		if (nextFrame(System.currentTimeMillis() + timeoutMS) == null) {
			close();
			throw new IOException("No answer on " + readFile + " within " + timeoutMS + "ms");
		}
	}

	public static MappedChannel openAsServer(File serverFile, File clientFile, long timeoutMS) throws IOException {
		return new MappedChannel(serverFile, clientFile, timeoutMS);
	}

	public static MappedChannel openAsClient(File serverFile, File clientFile, long timeoutMS) throws IOException {
		return new MappedChannel(clientFile, serverFile, timeoutMS);
	}

	public InputStream getInputStream() {
		return inputStream;
	}

	public OutputStream getOutputStream() {
		return outputStream;
	}

	private synchronized void writeFrame(byte[] b, int off, int len) throws IOException {
		if (closed) throw new IOException("Channel closed");
		out.seek(out.length());
		out.writeInt(len);
		out.write(b, off, len);
	}

	/**
	 * Waits for the next whole frame of the other side; null once it has closed, or at deadline
	 * (0 waits without end).
	 */
	private byte[] nextFrame(long deadline) throws IOException {
		while (true) {
			if (closed) throw new EOFException("Channel closed");
			long avail = in.length() - readPos;
			if (avail >= 4) {
				in.seek(readPos);
				int len = in.readInt();
				if (len < 0) return null;
				if (avail >= 4 + len) {
					byte[] b = new byte[len];
					in.readFully(b);
					readPos += 4 + len;
					return b;
				}
			}
			if (deadline != 0 && System.currentTimeMillis() > deadline) return null;
			try {
				Thread.sleep(20);
			} catch (InterruptedException x) {
				throw new EOFException("Interrupted");
			}
		}
	}

	public synchronized void close() throws IOException {
		if (closed) return;
		try {
			out.seek(out.length());
			out.writeInt(-1);
		} finally {
			closed = true;
			out.close();
			in.close();
		}
	}
}
