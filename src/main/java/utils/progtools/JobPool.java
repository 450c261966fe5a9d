package utils.progtools;

import java.util.ArrayList;

/**
 * Starts threads and waits for all of them to end.
 */
public class JobPool {
	private final ArrayList<Thread> jobs = new ArrayList<Thread>();

	public synchronized void addStart(Thread job) {
		jobs.add(job);
		job.start();
	}

	public void joinAll() throws InterruptedException {
		ArrayList<Thread> all;
		synchronized (this) {
			all = new ArrayList<Thread>(jobs);
		}
		for (Thread job : all) job.join();
	}
}
