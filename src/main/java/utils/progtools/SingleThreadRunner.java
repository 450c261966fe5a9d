package utils.progtools;

import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

/**
 * Runs jobs one at a time, in the order given, on a background thread that ends when idle.
 */
public class SingleThreadRunner {
	private final ThreadPoolExecutor executor = new ThreadPoolExecutor(1, 1, 30, TimeUnit.SECONDS, new LinkedBlockingQueue<Runnable>(), r -> {
		Thread t = new Thread(r, "SingleThreadRunner");
		t.setDaemon(true);
		return t;
	});

	public SingleThreadRunner() {
		executor.allowCoreThreadTimeOut(true);
	}

	public void addJob(Runnable job) {
		executor.execute(job);
	}
}
