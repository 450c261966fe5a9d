package dortanix.jwutils;

import java.io.IOException;
import java.io.InputStream;
import java.io.InterruptedIOException;
import java.io.OutputStream;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.LinkedBlockingQueue;

/**
 * Stand-in for the launcher's IPC between two apps in one JVM: what is written to a channel's out
 * stream is read from the same channel's in stream, so the two sides use one channel each way.
 */
public class JWLocalIPC implements JWGenericIPC {

	private static final byte[] EOF = new byte[0];

	private static class Channel extends InputStream {
		final LinkedBlockingQueue<byte[]> queue = new LinkedBlockingQueue<byte[]>();
		byte[] cur = EOF;
		int pos;

		public int read() throws IOException {
			byte[] b = new byte[1];
			return read(b, 0, 1) < 0 ? -1 : b[0] & 0xff;
		}

		public int read(byte[] b, int off, int len) throws IOException {
			while (pos == cur.length) {
				try {
					cur = queue.take();
				} catch (InterruptedException x) {
					throw new InterruptedIOException();
				}
				pos = 0;
				if (cur == EOF) {
					queue.add(EOF);
					return -1;
				}
			}
			int n = Math.min(len, cur.length - pos);
			System.arraycopy(cur, pos, b, off, n);
			pos += n;
			return n;
		}
	}

	private final Map<Short, Channel> channels = new HashMap<Short, Channel>();
	private boolean closed;

	private synchronized Channel channel(short number) {
		Channel ch = channels.get(number);
		if (ch == null) {
			channels.put(number, ch = new Channel());
			if (closed)
				ch.queue.add(EOF);
		}
		return ch;
	}

	public OutputStream getOutChannel(short number) {
		final Channel ch = channel(number);
		return new OutputStream() {
			public void write(int b) throws IOException {
				write(new byte[] { (byte) b }, 0, 1);
			}

			public void write(byte[] b, int off, int len) throws IOException {
				if (closed)
					throw new IOException("IPC closed");
				if (len > 0)
					ch.queue.add(Arrays.copyOfRange(b, off, off + len));
			}
		};
	}

	public InputStream getInChannel(short number) {
		return channel(number);
	}

	public synchronized void close() {
		closed = true;
		for (Channel ch : channels.values())
			ch.queue.add(EOF);
	}
}
