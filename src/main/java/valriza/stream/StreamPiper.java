package valriza.stream;

import java.io.IOException;
import java.io.InputStream;
import java.io.InterruptedIOException;
import java.io.OutputStream;

/**
 * Copies an input stream to an output stream until the input ends.
 */
public class StreamPiper {

	/** Told the running byte count after each block is copied, and once more at the end. */
	public interface StreamStatusListener {
		void streamStatus(long bytesPiped, boolean finished);
	}

	public static long pipe(InputStream in, OutputStream out) throws IOException {
		return pipe(in, out, 65536, null, false, false, false, -1);
	}

	public static long pipe(InputStream in, OutputStream out, boolean flushAtEndOfData, boolean flushOnEveryWrite, boolean flushOnReadTimeout) throws IOException {
		return pipe(in, out, 65536, null, flushAtEndOfData, flushOnEveryWrite, flushOnReadTimeout, -1);
	}

	/**
	 * Copies at most max bytes (all when max is negative) and returns the number copied. A read
	 * timeout ends the copy unless flushOnReadTimeout is set, in which case the output is flushed
	 * and reading goes on.
	 */
	public static long pipe(InputStream in, OutputStream out, int bufSize, StreamStatusListener listener,
			boolean flushAtEndOfData, boolean flushOnEveryWrite, boolean flushOnReadTimeout, long max) throws IOException {
		byte[] buf = new byte[Math.max(1, bufSize)];
		long total = 0;
		while (max < 0 || total < max) {
			int want = max < 0 ? buf.length : (int) Math.min(buf.length, max - total);
			int n;
			try {
				n = in.read(buf, 0, want);
			} catch (InterruptedIOException x) {
				if (!flushOnReadTimeout) throw x;
				out.flush();
				continue;
			}
			if (n < 0) break;
			out.write(buf, 0, n);
			total += n;
			if (flushOnEveryWrite) out.flush();
			if (listener != null) listener.streamStatus(total, false);
		}
		if (flushAtEndOfData) out.flush();
		if (listener != null) listener.streamStatus(total, true);
		return total;
	}
}
