/*
 * Throttles error reporting by passing an error or exception to a pluggable handler only when more
 * than minPrintoutDurationMS has passed since the last one got through, and dropping the rest.
 * When a summary period is set, every call also counts toward a periodic summary sent to the same
 * handler. The stdout handler prints each error it receives and remembers the last one for its
 * summary.
 */
package utils.progtools;

/**
 * limits error reporting
 *
 */
public class LimitedErrorHandler {
	public static interface LimitedErrorRunnable {
		public void handleError(String error);

		public void handleException(Throwable t);

		public void handleSummary(long errorsReported, long durationMS);
	}

	public static final StdoutLimitedErrorRunnable STDOUT_HANDLER = new StdoutLimitedErrorRunnable();

	/**
	 * It remembers only errors that passed the throttle, so the summary names the last error
	 * printed, not the last one received.
	 */
	public static class StdoutLimitedErrorRunnable implements LimitedErrorRunnable {
		private String lastError;

		public void handleError(String error) {
			lastError = error;
			System.out.println(error);
		}

		public void handleException(Throwable t) {
			t.printStackTrace();
		}

		public void handleSummary(long errorsReported, long durationMS) {
			if (lastError != null)
				System.out.println("[LimitedErrorHandler] Summary " + errorsReported + " errors produced in " + durationMS + " (last error was '" + lastError + "')");
			else
				System.out.println("[LimitedErrorHandler] Summary " + errorsReported + " errors produced in " + durationMS);
		}
	}

	private final LimitedErrorRunnable handler;
	private final long minPrintoutDurationMS;
	/**
	 * Zero or less turns summaries off, and the two-argument constructor leaves it at -1.
	 */
	private long printSummaryDurationMS = -1;
	/**
	 * Starting at -1 lets the first call through the throttle.
	 */
	private long lastTime = -1;
	private long lastSummartTime = -1;
	private long errorCount = 0;

	/**
	 * Create a log error handler with a log reporting rate 
	 * 
	 * @param minPrintoutDurationMS log rate in ms
	 * 
	 */
	public LimitedErrorHandler(long minPrintoutDurationMS, LimitedErrorRunnable handler) {
		this.handler = handler;
		this.minPrintoutDurationMS = minPrintoutDurationMS;
	}

	public LimitedErrorHandler(long minPrintoutDurationMS, LimitedErrorRunnable handler, long printSummaryDurationMS) {
		this(minPrintoutDurationMS, handler);
		this.printSummaryDurationMS = printSummaryDurationMS;
	}

	// TODO: synchronize when multiple threads so the reporting rate is guaranteed
	public void handlerError(String error) {
		if (shouldHandle())
			handler.handleError(error);
	}

	public void handlerError(String error, Throwable t) {
		if (shouldHandle()) {
			handler.handleError(error);
			handler.handleException(t);
		}
	}

	public void handleException(Throwable t) {
		if (shouldHandle())
			handler.handleException(t);
	}

	/**
	 * Every call is counted, suppressed ones included. The summary clock starts on the first call,
	 * and a summary is sent only when a later call finds the period exceeded, so quiet stretches
	 * send none. Example: with 1000 ms throttling, calls at 0, 400 and 1100 ms pass at 0 and 1100
	 * but not at 400.
	 */
	private boolean shouldHandle() {
		errorCount++;
		if (printSummaryDurationMS > 0) {
			if (lastSummartTime == -1)
				lastSummartTime = System.currentTimeMillis();
			else if (System.currentTimeMillis() - lastSummartTime > printSummaryDurationMS) {
				handler.handleSummary(errorCount, (System.currentTimeMillis() - lastSummartTime));
				lastSummartTime = System.currentTimeMillis();
				errorCount = 0;
			}
		}

		if (System.currentTimeMillis() - lastTime > minPrintoutDurationMS) {
			lastTime = System.currentTimeMillis();
			return true;
		} else {
			return false;
		}
	}
	
	public static void main(String[] args) throws InterruptedException {
		// Demo that makes ten thousand calls about a millisecond apart and prints roughly one line
		// per second.
		LimitedErrorHandler handler = new LimitedErrorHandler(1000,new StdoutLimitedErrorRunnable());
		for (int i=0;i<10000;i++) {
			handler.handlerError("woooot");
			Thread.sleep(1);
		}
	}
}
