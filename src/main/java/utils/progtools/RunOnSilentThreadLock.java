package utils.progtools;

/**
 * Runs the last runnable given to triggerRun once no call has come for silenceMs, or at the
 * latest maxDelayMs after the first call of a burst, on a thread of its own.
 */
public class RunOnSilentThreadLock {
	private final long silenceMs;
	private final long maxDelayMs;
	private Runnable pending = null;
	private long firstCall;
	private long lastCall;

	public RunOnSilentThreadLock(long silenceMs, long maxDelayMs) {
		this.silenceMs = silenceMs;
		this.maxDelayMs = maxDelayMs;
	}

	public synchronized void triggerRun(Runnable runnable) {
		lastCall = System.currentTimeMillis();
		boolean planned = pending != null;
		pending = runnable;
		if (planned) {
			notifyAll();
			return;
		}
		firstCall = lastCall;
		Thread t = new Thread("RunOnSilentThread") {
			@Override
			public void run() {
				Runnable r = waitForSilence();
				try {
					r.run();
				} catch (Throwable x) {
					x.printStackTrace();
				}
			}
		};
		t.setDaemon(true);
		t.start();
	}

	private synchronized Runnable waitForSilence() {
		while (true) {
			long due = Math.min(lastCall + silenceMs, firstCall + maxDelayMs);
			long wait = due - System.currentTimeMillis();
			if (wait <= 0) {
				Runnable r = pending;
				pending = null;
				return r;
			}
			try {
				wait(wait);
			} catch (InterruptedException x) {
			}
		}
	}
}
