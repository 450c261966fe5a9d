package utils.progtools.time;

/**
 * A stopwatch: lap gives the ms since the last lap or reset and starts the next lap.
 */
public class Time {
	private static final Time SHARED = new Time();
	private long mark = System.currentTimeMillis();

	public synchronized void reset() {
		mark = System.currentTimeMillis();
	}

	public synchronized long lap() {
		long now = System.currentTimeMillis();
		long elapsed = now - mark;
		mark = now;
		return elapsed;
	}

	/** Lap of one shared stopwatch. */
	public static long time() {
		return SHARED.lap();
	}
}
