package com.syrorio.shelp.util;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;

/**
 * A machine setting the session changes while a technician works (wallpaper, blank screen, ...).
 * Changes run one after another on the setting's own thread; the caller waits for a change at
 * most a fixed time, so a hanging system call cannot hold up the session.
 */
public abstract class FixedTimeSettingsRunner {

	private static final long MAX_WAIT_MS = 5000;

	private final String name;
	private final ExecutorService worker;
	private volatile boolean enabled;

	protected FixedTimeSettingsRunner(String name) {
		this.name = name;
		this.worker = Executors.newSingleThreadExecutor(r -> {
			Thread t = new Thread(r, name);
			t.setDaemon(true);
			return t;
		});
	}

	protected abstract void enableSetting();

	protected abstract void disableSetting();

	public boolean isEnabled() {
		return enabled;
	}

	public void enable() {
		setEnabled(true);
	}

	public void disable() {
		setEnabled(false);
	}

	public synchronized void setEnabled(boolean on) {
		if (on == enabled)
			return;
		enabled = on;
		Future<?> f = worker.submit(() -> {
			try {
				if (on)
					enableSetting();
				else
					disableSetting();
			} catch (Throwable t) {
				System.out.println("[" + name + "] Unable to " + (on ? "enable" : "disable") + ": " + t);
			}
		});
		try {
			f.get(MAX_WAIT_MS, TimeUnit.MILLISECONDS);
		} catch (TimeoutException x) {
			System.out.println("[" + name + "] Still changing after " + MAX_WAIT_MS + "ms, carrying on");
		} catch (Exception x) {
			x.printStackTrace();
		}
	}
}
