package com.syrorio.nodelink.attempt;

import java.util.ArrayList;

/**
 * Runs attempts in layers: the attempts of a layer all at once, the first to succeed winning
 * (the others are abandoned); only when all of a layer fail is the next layer tried.
 */
public class ConcurrentAttempt {

	private final ArrayList<ArrayList<Attempt>> layers = new ArrayList<ArrayList<Attempt>>();
	private final ConcurrentAttemptListener listener;

	public ConcurrentAttempt() {
		this(null);
	}

	public ConcurrentAttempt(ConcurrentAttemptListener listener) {
		this.listener = listener;
	}

	public void newAttemptLayer() {
		layers.add(new ArrayList<Attempt>());
	}

	public void appendAttemptToCurrentLayer(Attempt a) {
		if (layers.isEmpty()) {
			newAttemptLayer();
		}
		layers.get(layers.size() - 1).add(a);
	}

	/**
	 * The attempt that succeeded, or null when all failed.
	 */
	public Attempt attemptNow() throws InterruptedException {
		for (int i = 0; i < layers.size(); i++) {
			Attempt winner = attemptLayer(layers.get(i));
			if (winner != null) {
				return winner;
			}
			if (listener != null) {
				listener.layerFailed(i);
			}
		}
		return null;
	}

	private Attempt attemptLayer(final ArrayList<Attempt> layer) throws InterruptedException {
		final Object LOCK = new Object();
		final Attempt[] winner = new Attempt[1];
		final int[] running = { layer.size() };
		for (final Attempt a : layer) {
			new Thread("Attempt-" + a.getName()) {
				public void run() {
					try {
						a.attemptNow();
					} catch (Throwable t) {
					}
					synchronized (LOCK) {
						if (a.wasSuccessful() && winner[0] == null) {
							winner[0] = a;
						}
						running[0]--;
						LOCK.notifyAll();
					}
				}
			}.start();
		}
		synchronized (LOCK) {
			while (winner[0] == null && running[0] > 0) {
				LOCK.wait();
			}
		}
		for (Attempt a : layer) {
			if (a != winner[0]) {
				a.abandon();
			}
		}
		return winner[0];
	}
}
