package utils.progtools;

/**
 * One planned run for a BatchingTimedThreadLock. startIfNecessary starts a thread only if no run
 * is planned on the lock yet; that thread waits the lock's maxFrequency and then calls runNow.
 * Runs on the same lock never overlap.
 */
public abstract class BatchingTimedThread extends Thread {
	private final BatchingTimedThreadLock lock;

	public BatchingTimedThread(BatchingTimedThreadLock lock) {
		this("BatchingTimedThread", lock);
	}

	public BatchingTimedThread(String name, BatchingTimedThreadLock lock) {
		super(name);
		this.lock = lock;
		setDaemon(true);
	}

	public abstract void runNow();

	public void startIfNecessary() {
		synchronized (lock.LOCK) {
			if (lock.isPlanned) return;
			lock.isPlanned = true;
		}
		start();
	}

	@Override
	public void run() {
		try {
			Thread.sleep(lock.maxFrequency);
		} catch (InterruptedException x) {
		}
		// Cleared before running, so calls made during the run plan the next one.
		synchronized (lock.LOCK) {
			lock.isPlanned = false;
		}
		synchronized (lock.RUNLOCK) {
			try {
				runNow();
			} catch (Throwable t) {
				t.printStackTrace();
			}
		}
	}
}
