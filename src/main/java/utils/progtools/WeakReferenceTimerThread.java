package utils.progtools;

import java.lang.ref.WeakReference;

/**
 * Calls a runnable every periodMs, holding it only weakly: the thread ends once the runnable is
 * no longer used elsewhere.
 */
public class WeakReferenceTimerThread extends Thread {
	private final WeakReference<Runnable> target;
	private final long periodMs;

	public WeakReferenceTimerThread(Runnable target, long periodMs) {
		super("WeakReferenceTimerThread");
		this.target = new WeakReference<Runnable>(target);
		this.periodMs = periodMs;
		setDaemon(true);
	}

	@Override
	public void run() {
		while (true) {
			try {
				Thread.sleep(periodMs);
			} catch (InterruptedException x) {
				return;
			}
			Runnable r = target.get();
			if (r == null) return;
			try {
				r.run();
			} catch (Throwable t) {
				t.printStackTrace();
			}
			r = null;
		}
	}
}
