package utils.progtools;

import java.util.ArrayList;
import java.util.HashMap;

/**
 * Sums amounts per key. sortByValue orders the keys by their totals for getSortedKeys and
 * toString.
 */
public class Counter<K> {
	private final HashMap<K, Double> totals = new HashMap<K, Double>();
	private final ArrayList<K> sorted = new ArrayList<K>();

	public synchronized void add(K key, double amount) {
		Double old = totals.get(key);
		if (old == null) sorted.add(key);
		totals.put(key, (old == null ? 0 : old) + amount);
	}

	/** 0 for a key never added. */
	public synchronized int getInt(K key) {
		return getInt(key, 0);
	}

	public synchronized int getInt(K key, int def) {
		Double total = totals.get(key);
		return total == null ? def : total.intValue();
	}

	public synchronized void sortByValue(final boolean ascending) {
		sorted.sort((a, b) -> ascending ? Double.compare(totals.get(a), totals.get(b)) : Double.compare(totals.get(b), totals.get(a)));
	}

	public synchronized ArrayList<K> getSortedKeys() {
		return new ArrayList<K>(sorted);
	}

	@Override
	public synchronized String toString() {
		StringBuilder sb = new StringBuilder();
		for (K key : sorted) sb.append(totals.get(key)).append(" x ").append(key).append("\n");
		return sb.toString();
	}
}
