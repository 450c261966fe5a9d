package com.syrorio.utils.mutex;

/**
 * A counting semaphore whose waiting threads are not queued: whichever waiter finds enough
 * permits when woken takes them. A request larger than the whole initial count is granted once
 * every permit is free, leaving the count negative until it is released.
 */
public class UnqueuedSemaphore {
	private final long initial;
	private long current;

	public UnqueuedSemaphore(long permits) {
		initial = permits;
		current = permits;
	}

	public synchronized long getCurrent() {
		return current;
	}

	/**
	 * Takes n permits, waiting until they are free. Returns true if it had to wait. With verbose
	 * set, a wait is reported on standard output.
	 */
	public synchronized boolean acquire(int n, boolean verbose) throws InterruptedException {
		boolean waited = false;
		while (current < n && current < initial) {
			if (verbose && !waited) System.out.println("[UnqueuedSemaphore] Waiting for " + n + " permits (" + current + " free)");
			waited = true;
			wait();
		}
		current -= n;
		return waited;
	}

	public synchronized void release(int n) {
		current += n;
		notifyAll();
	}

	/** As acquire, but an interrupt does not end the wait. */
	public void doWait(int n) {
		boolean interrupted = false;
		while (true) {
			try {
				acquire(n, false);
				break;
			} catch (InterruptedException x) {
				interrupted = true;
			}
		}
		if (interrupted) Thread.currentThread().interrupt();
	}

	public void doSignal(int n) {
		release(n);
	}
}
