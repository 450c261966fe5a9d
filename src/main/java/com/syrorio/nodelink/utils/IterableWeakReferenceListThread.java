package com.syrorio.nodelink.utils;

import java.lang.ref.WeakReference;
import java.util.ArrayList;

/**
 * A daemon thread that calls process() for every object on its list, then sleeps sleepMs and
 * goes round again. Objects are held weakly, so one that is no longer used elsewhere drops off
 * (cleared references are purged every purgeMs). The thread starts with the first addToList.
 */
public abstract class IterableWeakReferenceListThread<T> extends Thread {

	private final ArrayList<WeakReference<T>> list = new ArrayList<WeakReference<T>>();
	private final long sleepMs;
	private final long purgeMs;
	private long lastPurge = SafeClock.currentTimeMillis();

	public IterableWeakReferenceListThread(String name, long sleepMs, long purgeMs) {
		super(name);
		this.sleepMs = sleepMs;
		this.purgeMs = purgeMs;
		setDaemon(true);
	}

	public void addToList(T t) {
		synchronized (list) {
			list.add(new WeakReference<T>(t));
			if (getState() == State.NEW) {
				start();
			}
		}
	}

	public void removeFromList(T t) {
		synchronized (list) {
			list.removeIf(ref -> ref.get() == null || ref.get() == t);
		}
	}

	protected abstract void process(T t);

	@Override
	public void run() {
		while (true) {
			ArrayList<T> copy = new ArrayList<T>();
			synchronized (list) {
				for (WeakReference<T> ref : list) {
					T t = ref.get();
					if (t != null) {
						copy.add(t);
					}
				}
				if (SafeClock.currentTimeMillis() - lastPurge > purgeMs) {
					list.removeIf(ref -> ref.get() == null);
					lastPurge = SafeClock.currentTimeMillis();
				}
			}
			for (T t : copy) {
				try {
					process(t);
				} catch (Throwable x) {
					x.printStackTrace();
				}
			}
			try {
				Thread.sleep(sleepMs);
			} catch (InterruptedException e) {
			}
		}
	}
}
