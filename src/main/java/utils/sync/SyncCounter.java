package utils.sync;

/**
 * A counter that several threads may change.
 */
public class SyncCounter {
	private long value = 0;

	public synchronized void increment() {
		value++;
	}

	public synchronized void decrement() {
		value--;
	}

	public synchronized long getValue() {
		return value;
	}

	public synchronized boolean isZero() {
		return value == 0;
	}
}
