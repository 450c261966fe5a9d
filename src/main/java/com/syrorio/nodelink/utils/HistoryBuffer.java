package com.syrorio.nodelink.utils;

import java.io.InputStream;
import java.util.ArrayList;

/**
 * The data a link has written but the remote has not yet confirmed, addressed by its offset in
 * the stream. add appends, skip drops confirmed bytes from the front, and getArrayFrom reads
 * back from an offset (for a resend) up to what was written when it was asked.
 */
public class HistoryBuffer {

	private final ArrayList<byte[]> chunks = new ArrayList<byte[]>();
	private long chunksStart = 0; // stream offset of the first chunk
	private long base = 0; // first offset still held
	private long end = 0; // offset after the last byte added

	public synchronized void add(byte[] data) {
		chunks.add(data);
		end += data.length;
	}

	public synchronized void skip(long n) {
		base = Math.min(end, base + n);
		while (!chunks.isEmpty() && chunksStart + chunks.get(0).length <= base) {
			chunksStart += chunks.remove(0).length;
		}
	}

	synchronized int read(long from, byte[] buf, int off, int len, long limit) {
		int n = 0;
		long pos = chunksStart;
		for (byte[] c : chunks) {
			if (n == len || from + n >= limit) {
				break;
			}
			long at = from + n;
			if (at < pos + c.length) {
				int coff = (int) (at - pos);
				int take = (int) Math.min(Math.min(c.length - coff, len - n), limit - at);
				System.arraycopy(c, coff, buf, off + n, take);
				n += take;
			}
			pos += c.length;
		}
		return n;
	}

	public synchronized HistoryInputStream getArrayFrom(long start) {
		return new HistoryInputStream(Math.max(start, base), end);
	}

	public class HistoryInputStream extends InputStream {
		long pos;
		long limit;

		HistoryInputStream(long pos, long limit) {
			this.pos = pos;
			this.limit = limit;
		}

		public long getNextReadStartPoint() {
			return pos;
		}

		@Override
		public int read(byte[] b, int off, int len) {
			synchronized (HistoryBuffer.this) {
				// the bytes from pos were confirmed and dropped meanwhile: nothing left to resend
				if (pos >= limit || pos < chunksStart) {
					return -1;
				}
				int n = HistoryBuffer.this.read(pos, b, off, len, limit);
				pos += n;
				return n;
			}
		}

		@Override
		public int read() {
			byte[] one = new byte[1];
			return read(one, 0, 1) == -1 ? -1 : one[0] & 0xff;
		}
	}
}
