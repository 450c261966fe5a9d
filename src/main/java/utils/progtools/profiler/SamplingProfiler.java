package utils.progtools.profiler;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

/**
 * Samples the stacks of all running threads at a fixed interval and counts, per method, how often
 * it was at the top of a running thread's stack.
 */
public class SamplingProfiler {
	private final HashMap<String, Integer> counts = new HashMap<String, Integer>();
	private int samples = 0;
	private volatile Thread sampler = null;

	public void startSampling(final long intervalMs) {
		sampler = new Thread("SamplingProfiler") {
			@Override
			public void run() {
				while (sampler == this) {
					sample();
					try {
						Thread.sleep(intervalMs);
					} catch (InterruptedException x) {
						return;
					}
				}
			}
		};
		sampler.setDaemon(true);
		sampler.start();
	}

	public void stopSampling() {
		sampler = null;
	}

	private synchronized void sample() {
		for (Map.Entry<Thread, StackTraceElement[]> e : Thread.getAllStackTraces().entrySet()) {
			if (e.getKey() == Thread.currentThread() || e.getKey().getState() != Thread.State.RUNNABLE || e.getValue().length == 0) continue;
			StackTraceElement top = e.getValue()[0];
			String method = top.getClassName() + "." + top.getMethodName();
			Integer n = counts.get(method);
			counts.put(method, n == null ? 1 : n + 1);
			samples++;
		}
	}

	/** Prints dumpToString to stdout. */
	public void dump(double minPercent) {
		System.out.print(dumpToString(minPercent));
	}

	/** Methods with at least minPercent of the samples, most sampled first. */
	public synchronized String dumpToString(double minPercent) {
		ArrayList<Map.Entry<String, Integer>> list = new ArrayList<Map.Entry<String, Integer>>(counts.entrySet());
		list.sort((a, b) -> b.getValue() - a.getValue());
		StringBuilder sb = new StringBuilder("[SamplingProfiler] " + samples + " samples\n");
		for (Map.Entry<String, Integer> e : list) {
			double percent = 100.0 * e.getValue() / Math.max(1, samples);
			if (percent < minPercent) break;
			sb.append(String.format("%6.2f%% %6d  %s%n", percent, e.getValue(), e.getKey()));
		}
		return sb.toString();
	}
}
