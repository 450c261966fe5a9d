package utils.progtools;

import java.util.HashMap;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.ScheduledThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

import javax.swing.SwingUtilities;

/**
 * Runs runnables after a delay on one shared daemon thread. Giving the same runnable again before
 * it ran starts its delay again, so it runs once, delayMs after the last call.
 */
public class SingleThreadNotifier {
	private static final HashMap<Runnable, ScheduledFuture<?>> planned = new HashMap<Runnable, ScheduledFuture<?>>();
	private static final ScheduledThreadPoolExecutor timer = new ScheduledThreadPoolExecutor(1, r -> {
		Thread t = new Thread(r, "SingleThreadNotifier");
		t.setDaemon(true);
		return t;
	});

	/** With onSwingThread set, the runnable is handed to the Swing event thread when due. */
	public static void runMe(final Runnable runnable, long delayMs, final boolean onSwingThread) {
		synchronized (planned) {
			ScheduledFuture<?> old = planned.remove(runnable);
			if (old != null) old.cancel(false);
			planned.put(runnable, timer.schedule(() -> {
				synchronized (planned) {
					planned.remove(runnable);
				}
				if (onSwingThread) SwingUtilities.invokeLater(runnable);
				else runnable.run();
			}, delayMs, TimeUnit.MILLISECONDS));
		}
	}
}
