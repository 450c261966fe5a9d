package com.syrorio.shelp.util;

public class PriorityRunner implements Runnable {

	public Object[] args;

	public PriorityRunner(Object[] args) {
		this.args = args;
	}

	@Override
	public void run() {

	}

	/**
	 * Blocks until r ends on a new thread. An interrupt during join returns early without waiting.
	 */
	public static void runLowPriority(Runnable r) {
		Thread t = new Thread(r);
		t.setPriority(Thread.MIN_PRIORITY);
		t.start();
		try {
			t.join();
		} catch (Exception e) {
		}
	}

	public static void runHighPriority(Runnable r) {
		Thread t = new Thread(r);
		t.setPriority(Thread.MAX_PRIORITY);
		t.start();
		try {
			t.join();
		} catch (Exception e) {
		}
	}
}
