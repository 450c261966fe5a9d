package com.syrorio.sdesktop;

import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

/**
 * Shared daemon threads for the session's delayed jobs.
 */
public class SimpleDesktopThreadPool {

	public static final SimpleDesktopThreadPool INSTANCE = new SimpleDesktopThreadPool();

	private final ScheduledExecutorService executor = Executors.newScheduledThreadPool(2, r -> {
		Thread t = new Thread(r, "SimpleDesktopThreadPool");
		t.setDaemon(true);
		return t;
	});

	public void runAfterSecondsDelay(Runnable r, long seconds) {
		executor.schedule(r, seconds, TimeUnit.SECONDS);
	}
}
