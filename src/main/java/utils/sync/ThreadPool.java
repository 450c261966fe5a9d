package utils.sync;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * Runs jobs on a fixed number of named threads. joinAll() waits until every job given has ended;
 * the pool takes no jobs after that.
 */
public class ThreadPool {
	private final ExecutorService executor;

	public ThreadPool(final String name, int threads) {
		final AtomicInteger count = new AtomicInteger();
		executor = Executors.newFixedThreadPool(threads, r -> new Thread(r, "ThreadPool-" + name + "-Worker-" + count.incrementAndGet()));
	}

	public void run(Runnable job) {
		executor.execute(job);
	}

	public void joinAll() {
		executor.shutdown();
		try {
			executor.awaitTermination(Long.MAX_VALUE, TimeUnit.DAYS);
		} catch (InterruptedException x) {
			Thread.currentThread().interrupt();
		}
	}
}
