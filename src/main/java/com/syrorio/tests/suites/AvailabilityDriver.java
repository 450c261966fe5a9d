/*
 * Runs as a thread that keeps at least min instances of something running. On each poll it asks
 * the subclass for the current count through checkCount. When the count is below min, it calls
 * launchOne and waits getTimeBetweenLaunches before polling again.
 */
package com.syrorio.tests.suites;

import java.io.IOException;

public abstract class AvailabilityDriver extends Thread {
	int min;
	public AvailabilityDriver(int min) {
		this.min = min;
	}
	
	public long getTimeBetweenLaunches() {
		return 15000;
	}
	
	public abstract int checkCount();
	
	public abstract void launchOne() throws IOException;
	
	/**
	 * The loop never ends. With min 3 and a count of 1, one launch runs, then the thread waits
	 * 15000 and 2000 ms before checking again.
	 */
	public void run() {
		while (true) {
			if (checkCount() >= min) {
				// do nothing
			} else {
				try {
					System.out.println("[AvailabilityDriver-" + this.getClass().getName() + "] Launching target");
					launchOne();
				} catch (IOException x) {
					System.out.println("[AvailabilityDriver-" + this.getClass().getName() + "] Unable to launch: " + x + ", stacktrace to follow");
					x.printStackTrace();
				} catch (Throwable x) {
					System.out.println("[AvailabilityDriver-" + this.getClass().getName() + "] Unable to launch: " + x + ", stacktrace to follow");
					x.printStackTrace();
				}
				try {Thread.sleep(getTimeBetweenLaunches());}catch(Exception e){}
			}
			
			try{Thread.sleep(2000);}catch(Exception x){}
		}
	}
}
