package utils.progtools;

/**
 * Useful when a number of threads are signalling via this to start 
 * something. The maxFrequencyMS ensures that the task is never run
 * more frequently than this timeframe.
 * 
 * If you call this repeatedly before it goes off, it will only fire once after
 * the first call. But if you call after this, it will fire after that maxFrequency 
 * 
 * runNow will always be run on a diff thread. 
 * 
 * There may be the odd duplicate issue when this strikes, but that's just the way it is. 
 *
 */
public class BatchingTimedThreadLock {
	private final String name;
	/**
	 * These fields are package-visible for BatchingTimedThread, which is handed this instance.
	 */
	final Object RUNLOCK = new Object();
	final Object LOCK = new Object();
	boolean isPlanned = false;
	final long maxFrequency; //Max frequency at which this can run (ms between start of each).
	
	public BatchingTimedThreadLock(long maxFrequencyMS) {
		this("BatchingTimedThread", maxFrequencyMS);
	}

	public BatchingTimedThreadLock(String name, long maxFrequencyMS) {
		this.name = name;
		this.maxFrequency = maxFrequencyMS;
	}
	
	public Object getLOCK() {
		return LOCK;
	}

	/**
	 * Each call wraps the runnable in a new BatchingTimedThread tied to this lock; the class
	 * comment describes how calls are batched.
	 */
	public void triggerRun(final Runnable runnable) {
		new BatchingTimedThread(name, this) {
			@Override
			public void runNow() {
				runnable.run();
			}
		}.startIfNecessary();
	}
}
