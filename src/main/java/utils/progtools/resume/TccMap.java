package utils.progtools.resume;

import java.util.concurrent.ScheduledThreadPoolExecutor;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

import utils.progtools.clock.AltClock;

/**
 * Resumable waits: instead of blocking a thread, work registers a ThreadCreateNotifier and lets its
 * thread end (TccStopException). The notifier is fired by whoever has the awaited data, or with
 * null once the wait times out; either way pickUp runs on a new thread.
 */
public class TccMap {
	/**
	 * Public, static and non-final, so any code can reassign it at run time. When above 0, the
	 * number of waits in progress is printed at most once per this many ms.
	 */
	public static int TCC_MAP_STATUS_FREQUENCY = -1;

	private static final ScheduledThreadPoolExecutor timeouts = new ScheduledThreadPoolExecutor(1, r -> {
		Thread t = new Thread(r, "TccMap-Timeouts");
		t.setDaemon(true);
		return t;
	});

	private final AltClock clock;
	private final AtomicInteger waiting = new AtomicInteger();
	private long lastStatus = 0;

	public TccMap(AltClock clock) {
		this.clock = clock;
	}

	public ThreadCreateNotifier doResumableWait(ThreadCreateCallback callback, long ms) {
		final ThreadCreateNotifier tcn = new ThreadCreateNotifier(callback, clock);
		waiting.incrementAndGet();
		tcn.addTCNFireListener(n -> waiting.decrementAndGet());
		timeouts.schedule(() -> tcn.fire(null), ms, TimeUnit.MILLISECONDS);
		long now = clock.getTime();
		if (TCC_MAP_STATUS_FREQUENCY > 0 && now - lastStatus > TCC_MAP_STATUS_FREQUENCY) {
			lastStatus = now;
			System.out.println("[TccMap] " + waiting.get() + " resumable waits in progress");
		}
		return tcn;
	}
}
