package utils.progtools.clock;

/**
 * Millisecond clock for timing. It starts at the wall clock time and then follows System.nanoTime,
 * so it does not jump when the system clock is changed.
 */
public class TimingClock {
	private static final long START_MS = System.currentTimeMillis();
	private static final long START_NS = System.nanoTime();

	public static long currentTimeMillis() {
		return START_MS + (System.nanoTime() - START_NS) / 1000000L;
	}
}
