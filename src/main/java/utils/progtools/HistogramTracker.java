package utils.progtools;

/**
 * Counts measured times (ms) into buckets of bucketMs width; the last bucket takes everything
 * larger. Counts are kept in six time slices covering maxAgeMs, so only about the last maxAgeMs
 * of measurements are reported.
 */
public class HistogramTracker {
	private static final int SLICES = 6;
	private final int buckets;
	private final long bucketMs;
	private final long sliceMs;
	private final long[][] counts;
	private final long[] sliceStart = new long[SLICES];

	public HistogramTracker(int buckets, long bucketMs, long maxAgeMs) {
		this.buckets = buckets;
		this.bucketMs = bucketMs;
		this.sliceMs = Math.max(1, maxAgeMs / SLICES);
		this.counts = new long[SLICES][buckets];
	}

	public synchronized void measured(long ms) {
		long now = System.currentTimeMillis();
		int slice = (int) ((now / sliceMs) % SLICES);
		long start = now - now % sliceMs;
		// A slice is reused once per full turn, so an old slice is emptied first.
		if (sliceStart[slice] != start) {
			sliceStart[slice] = start;
			java.util.Arrays.fill(counts[slice], 0);
		}
		int bucket = (int) Math.min(buckets - 1, Math.max(0, ms / bucketMs));
		counts[slice][bucket]++;
	}

	/** Empties the slices that are older than the tracked age. */
	public synchronized void clear() {
		long now = System.currentTimeMillis();
		for (int i = 0; i < SLICES; i++) {
			if (now - sliceStart[i] >= sliceMs * SLICES) java.util.Arrays.fill(counts[i], 0);
		}
	}

	/**
	 * One line per bucket such as "[ODTP x] 50-100ms: 12". With header set a title line comes
	 * first; with skipEmpty set, empty buckets are left out.
	 */
	public synchronized String getReadout(String name, boolean header, boolean skipEmpty) {
		StringBuilder sb = new StringBuilder();
		if (header) sb.append("[").append(name).append("] Histogram of the last ").append(sliceMs * SLICES / 1000).append("s\n");
		for (int b = 0; b < buckets; b++) {
			long n = 0;
			for (int s = 0; s < SLICES; s++) n += counts[s][b];
			if (n == 0 && skipEmpty) continue;
			sb.append("[").append(name).append("] ").append(b * bucketMs);
			sb.append(b == buckets - 1 ? "+ms: " : "-" + ((b + 1) * bucketMs) + "ms: ").append(n).append("\n");
		}
		return sb.toString();
	}
}
