package utils.progtools;

import java.util.ArrayList;

/**
 * Gathers queued items into batches. The first item queued while idle starts a thread that waits
 * batchDelayMs, then hands everything queued so far to the processor, and repeats until nothing
 * is left. Batches are processed one at a time, in order.
 */
public class OnDemandBatchPool<T> {
	private final long batchDelayMs;
	private final OnDemandBatchProcessor<T> processor;
	private ArrayList<T> queue = new ArrayList<T>();
	private boolean running = false;

	public OnDemandBatchPool(long batchDelayMs, OnDemandBatchProcessor<T> processor) {
		this.batchDelayMs = batchDelayMs;
		this.processor = processor;
	}

	public synchronized void addToQueue(T item) {
		queue.add(item);
		if (running) return;
		running = true;
		Thread t = new Thread("OnDemandBatchPool") {
			@Override
			public void run() {
				processBatches();
			}
		};
		t.setDaemon(true);
		t.start();
	}

	private void processBatches() {
		while (true) {
			try {
				Thread.sleep(batchDelayMs);
			} catch (InterruptedException x) {
			}
			ArrayList<T> batch;
			synchronized (this) {
				if (queue.isEmpty()) {
					running = false;
					return;
				}
				batch = queue;
				queue = new ArrayList<T>();
			}
			try {
				processor.process(batch);
			} catch (Throwable t) {
				t.printStackTrace();
			}
		}
	}
}
