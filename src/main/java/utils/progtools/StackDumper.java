package utils.progtools;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/**
 * Prints the stacks of all threads to stdout, with threads that share a stack listed together,
 * most common stack first.
 */
public class StackDumper {
	public static void dumpCondensedCompleteThreadStacks() {
		MapOfLists<String, Thread> byTrace = new MapOfLists<String, Thread>(true);
		Counter<String> counter = new Counter<String>();
		for (Map.Entry<Thread, StackTraceElement[]> e : Thread.getAllStackTraces().entrySet()) {
			StringBuilder sb = new StringBuilder();
			for (StackTraceElement el : e.getValue()) sb.append("\tat ").append(el).append("\n");
			byTrace.add(sb.toString(), e.getKey());
			counter.add(sb.toString(), 1);
		}
		counter.sortByValue(false);
		ArrayList<String> traces = counter.getSortedKeys();
		StringBuilder out = new StringBuilder("[StackDumper] " + traces.size() + " distinct stacks\n");
		for (String trace : traces) {
			List<Thread> threads = byTrace.get(trace);
			out.append("[StackDumper] ").append(threads.size()).append("x threads:");
			for (Thread t : threads) out.append(" '").append(t.getName()).append("' (").append(t.getState()).append(")");
			out.append("\n").append(trace).append("\n");
		}
		System.out.print(out);
	}
}
