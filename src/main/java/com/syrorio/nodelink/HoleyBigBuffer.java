package com.syrorio.nodelink;

import com.syrorio.nodelink.utils.SafeClock;
import com.syrorio.nodelink.vis.NLOptimisationFeed;

import java.io.IOException;
import java.io.InputStream;
import java.util.LinkedList;
import java.util.Map;
import java.util.TreeMap;

/**
 * The receiving end of a link's stream. Packets are added at their stream offset in any order;
 * the bytes are readable once everything before them has come. A gap (a hole) is filled from
 * the parity data when it can be, else asked for again from the sender (HoleRequestThread calls
 * requestAllHoles), as is data the sender reported writing (fyi) that never came.
 */
public class HoleyBigBuffer extends InputStream {

	private static final long HOLE_WAIT_MS = 150L;
	private static long clock = 1L;

	private final NodeLink nl;
	private final int minPacketsToRetain;
	private final int maxPackets;
	private final String postfix;
	private final Object LOCK = new Object();
	private final LinkedList<byte[]> ready = new LinkedList<byte[]>();
	private int readyOffset = 0;
	private long readyBytes = 0;
	private final TreeMap<Long, byte[]> waiting = new TreeMap<Long, byte[]>();
	private long waitingBytes = 0;
	private long validEnd = 0;
	private long fyiEnd = 0;
	private long holeSince = -1L;
	private long lastRequest = 0L;
	private boolean closed = false;
	private IOException closedBy;
	private NLOptimisationFeed feed;
	private boolean stalled = false;
	private long rateStart = SafeClock.currentTimeMillis();
	private long rateBytes = 0;
	private double maxReadRate = 0;

	public HoleyBigBuffer(NodeLink nl, int minPacketsToRetain, int bufferSize, String postfix) {
		this.nl = nl;
		this.minPacketsToRetain = minPacketsToRetain;
		this.maxPackets = Math.max(bufferSize, minPacketsToRetain);
		this.postfix = postfix;
		HoleRequestThread.register(this);
	}

	public void setOptimisationFeed(NLOptimisationFeed feed) {
		this.feed = feed;
	}

	/**
	 * Adds a packet that starts at offset begins; returns the offset up to which everything has
	 * come.
	 */
	public long addData(byte[] dat, long begins) {
		synchronized (LOCK) {
			if (!closed && begins + dat.length > validEnd) {
				if (begins > validEnd) {
					byte[] had = waiting.get(begins);
					if (waiting.size() < maxPackets && (had == null || had.length < dat.length)) {
						waiting.put(begins, dat);
						waitingBytes += dat.length - (had == null ? 0 : had.length);
					}
				} else {
					append(dat, (int) (validEnd - begins));
				}
				fill();
			}
			return validEnd;
		}
	}

	// moves what now follows on from the waiting packets (or the parity data) to the readable bytes
	private void fill() {
		while (true) {
			Map.Entry<Long, byte[]> first = waiting.firstEntry();
			if (first == null) {
				break;
			}
			if (first.getKey() > validEnd) {
				byte[] recreated = nl.getRecreatedPacket(validEnd);
				if (recreated == null || recreated.length == 0) {
					break;
				}
				if (NodeLink.VERBOSE_HOLEY_BIG_BUFFER) {
					System.out.println("[NL HBB] " + postfix + " recreated " + recreated.length + "b at " + validEnd);
				}
				append(recreated, 0);
				continue;
			}
			waiting.remove(first.getKey());
			waitingBytes -= first.getValue().length;
			long end = first.getKey() + first.getValue().length;
			if (end > validEnd) {
				append(first.getValue(), (int) (validEnd - first.getKey()));
			}
		}
		if (waiting.isEmpty() && fyiEnd <= validEnd) {
			holeSince = -1L;
		} else if (holeSince == -1L) {
			holeSince = SafeClock.currentTimeMillis();
		}
	}

	private void append(byte[] dat, int from) {
		int n = dat.length - from;
		if (n <= 0) {
			return;
		}
		byte[] tail = new byte[n];
		System.arraycopy(dat, from, tail, 0, n);
		ready.add(tail);
		readyBytes += n;
		validEnd += n;
		if (stalled && feed != null) {
			stalled = false;
			feed.receivingFreshData();
		}
		LOCK.notifyAll();
	}

	/**
	 * The sender reports having written up to status.
	 */
	public void fyi(long status) {
		synchronized (LOCK) {
			if (status > fyiEnd) {
				fyiEnd = status;
				if (fyiEnd > validEnd && holeSince == -1L) {
					holeSince = SafeClock.currentTimeMillis();
				}
			}
		}
	}

	/**
	 * Asks the sender to send again from the first missing byte, once a hole has stood for a
	 * while (and again while it stays, at most every two round trips).
	 */
	public void requestAllHoles() throws IOException {
		long from;
		long size;
		synchronized (LOCK) {
			if (closed) {
				throw closedBy != null ? closedBy : new IOException("NodeLink input closed");
			}
			long now = SafeClock.currentTimeMillis();
			long wait = Math.max(500L, 2 * nl.getSmoothedRTT());
			if (holeSince == -1L || now - holeSince < HOLE_WAIT_MS || now - lastRequest < wait) {
				return;
			}
			lastRequest = now;
			from = validEnd;
			size = (waiting.isEmpty() ? fyiEnd : waiting.firstKey()) - validEnd;
			if (feed != null) {
				stalled = true;
				feed.waitingForResend();
			}
		}
		long c;
		synchronized (HoleyBigBuffer.class) {
			c = clock++;
		}
		nl.requestRestart("hole of " + size + "b in " + postfix, c, from, size);
	}

	@Override
	public int read(byte[] b, int off, int len) throws IOException {
		if (len == 0) {
			return 0;
		}
		synchronized (LOCK) {
			while (ready.isEmpty()) {
				if (closed) {
					if (closedBy != null) {
						throw closedBy;
					}
					return -1;
				}
				try {
					LOCK.wait();
				} catch (InterruptedException x) {
					throw new IOException("Interrupted reading NodeLink", x);
				}
			}
			int n = 0;
			while (n < len && !ready.isEmpty()) {
				byte[] first = ready.getFirst();
				int take = Math.min(len - n, first.length - readyOffset);
				System.arraycopy(first, readyOffset, b, off + n, take);
				n += take;
				readyOffset += take;
				if (readyOffset == first.length) {
					ready.removeFirst();
					readyOffset = 0;
				}
			}
			readyBytes -= n;
			trackReadRate(n);
			return n;
		}
	}

	@Override
	public int read() throws IOException {
		byte[] one = new byte[1];
		return read(one, 0, 1) == -1 ? -1 : one[0] & 0xff;
	}

	@Override
	public int available() {
		synchronized (LOCK) {
			return (int) Math.min(Integer.MAX_VALUE, readyBytes);
		}
	}

	private void trackReadRate(int n) {
		rateBytes += n;
		long now = SafeClock.currentTimeMillis();
		if (now - rateStart >= 1000L) {
			maxReadRate = Math.max(maxReadRate, rateBytes / 1024.0 / ((now - rateStart) / 1000.0));
			rateStart = now;
			rateBytes = 0;
		}
	}

	/**
	 * The fastest the application has read, in KB/s over a second.
	 */
	public double getMaxReadRate() {
		synchronized (LOCK) {
			return maxReadRate;
		}
	}

	public void clearMaxReadRate() {
		synchronized (LOCK) {
			maxReadRate = 0;
			rateStart = SafeClock.currentTimeMillis();
			rateBytes = 0;
		}
	}

	/**
	 * Bytes held: readable and waiting for a hole to fill.
	 */
	public long getSize() {
		synchronized (LOCK) {
			return readyBytes + waitingBytes;
		}
	}

	/**
	 * Closes the stream: readers get what is left, then the end of the stream.
	 */
	public void setClosed() {
		setClosed(null);
	}

	/**
	 * Closes the stream: readers get what is left, then trace.
	 */
	public void setClosed(IOException trace) {
		synchronized (LOCK) {
			closed = true;
			closedBy = trace;
			LOCK.notifyAll();
		}
	}
}
