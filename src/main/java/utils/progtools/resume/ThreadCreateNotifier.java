package utils.progtools.resume;

import java.util.ArrayList;

import utils.progtools.clock.AltClock;

/**
 * One resumable wait. The first fire starts a new thread that calls the callback's pickUp; later
 * fires do nothing.
 */
public class ThreadCreateNotifier {
	private final ThreadCreateCallback callback;
	private final AltClock clock;
	private final ArrayList<TCNFireListener> listeners = new ArrayList<TCNFireListener>();
	private boolean fired = false;

	ThreadCreateNotifier(ThreadCreateCallback callback, AltClock clock) {
		this.callback = callback;
		this.clock = clock;
	}

	public synchronized boolean hasFired() {
		return fired;
	}

	public synchronized void addTCNFireListener(TCNFireListener listener) {
		listeners.add(listener);
	}

	public void fire(final Object stuff) {
		ArrayList<TCNFireListener> tell;
		synchronized (this) {
			if (fired) return;
			fired = true;
			tell = new ArrayList<TCNFireListener>(listeners);
		}
		final long startTime = clock.getTime();
		new Thread(callback.getTccThreadGroup(), "TCC-Resume") {
			@Override
			public void run() {
				callback.pickUp(stuff, startTime);
			}
		}.start();
		for (TCNFireListener listener : tell) {
			try {
				listener.tcnFired(this);
			} catch (Throwable t) {
				t.printStackTrace();
			}
		}
	}
}
