/*
 * Watches an input and output stream pair and reports when the connection ends. A write thread
 * sends a byte every second, and a read thread consumes incoming bytes and records when the last
 * one arrived. A check thread compares that time against the inactivity timeout every 2.5 seconds.
 * A write error, read error, end of stream or timeout calls markClosed, which keeps only the first
 * reason. The check thread then hands that reason to the listener once.
 */
package valriza.stream;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

public class StreamCloseDetector {
	final InputStream in;
	final OutputStream out;
	final WriteThread wt;
	final ReadThread rt;
	final CheckThread ct;
	StreamCloseListener listener;
	final long timeoutMS;
	private final String name;
	boolean closed = false;
	String reason = "";

	public StreamCloseDetector(InputStream in, OutputStream out, StreamCloseListener listener, long inactivityTimeoutMS) {
		this(in, out, listener, inactivityTimeoutMS, "");
	}

	public StreamCloseDetector(InputStream in, OutputStream out, StreamCloseListener listener, long inactivityTimeoutMS, String name) {
		this.in = in;
		this.out = out;
		this.listener = listener;
		this.timeoutMS = inactivityTimeoutMS;
		this.name = name;
		try {
			// The constructor blocks in in.read() until the peer sends a byte or the stream fails;
			// failures here are ignored and left for the threads to detect.
			out.write(0);
			out.flush();
			in.read();
		} catch (Exception ignored) {
		}
		wt = new WriteThread();
		rt = new ReadThread();
		ct = new CheckThread();
		wt.start();
		rt.start();
		ct.start();
	}

	public void setListener(StreamCloseListener listener) {
		this.listener = listener;
	}

	private void markClosed(String reason) {
		if (!closed) {
			this.reason = reason;
			closed = true;
			try {
				rt.interrupt();
			} catch (Exception ignored) {
			}
			try {
				wt.interrupt();
			} catch (Exception ignored) {
			}
		}
	}

	class WriteThread extends Thread {
		public WriteThread() {
			super("StreamCloseDetector-WriteThread-" + name);
		}

		@Override
		public void run() {
			while (!closed) {
				try {
					sleep(1000 /* 1 second */);
				} catch (Exception ignored) {
				}
				try {
					out.write(9);
					out.flush();
				} catch (IOException x) {
					markClosed("Stream was closed (write exception)");
				}
			}
		}
	}

	class ReadThread extends Thread {
		long lastRead = System.currentTimeMillis();

		public ReadThread() {
			super("StreamCloseDetector-ReadThread-" + name);
		}

		@Override
		public void run() {
			while (!closed) {
				try {
					int n = in.read();
					if (n == -1) {
						markClosed("Stream was closed (read -1)");
					}
					lastRead = System.currentTimeMillis();
				} catch (IOException x) {
					markClosed("Stream was closed (read exception / " + x + ")");
				}
			}
		}
	}

	class CheckThread extends Thread {
		public CheckThread() {
			super("StreamCloseDetector-CheckThread-" + name);
		}

		@Override
		public void run() {
			while (!closed) {
				try {
					// Example: with a 10000 ms timeout, a silent peer is declared closed between
					// 10 and 12.5 seconds after the last byte read. The listener is also called
					// only after this sleep ends, even when another thread closed first.
					sleep(2500 /* 2.5 seconds */);
				} catch (Exception ignored) {
				}
				if (!closed && System.currentTimeMillis() - rt.lastRead > timeoutMS) {
					markClosed("Reads timed out (presumed remote closure)");
				}
			}
			if (listener != null) {
				listener.streamClosed(reason);
			}
		}
	}
}
