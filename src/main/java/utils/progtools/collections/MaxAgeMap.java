package utils.progtools.collections;

import java.util.HashMap;

@SuppressWarnings("ALL")
public class MaxAgeMap<K, V> {
	private final HashMap<K, TimeWrapper> map = new HashMap<K, TimeWrapper>();
	private final long maxAgeMS;
	private final long minTrimDelay;
	private long lastTrimTime = 0;

	public MaxAgeMap(long maxAgeMS) {
		this(maxAgeMS, 0);
	}

	public MaxAgeMap(long maxAgeMS, long minTrimDelay) {
		// Negative ages and delays are clamped to zero.
		this.maxAgeMS = Math.max(0, maxAgeMS);
		this.minTrimDelay = Math.max(0, minTrimDelay);
	}

	/**
	 * Stores the element stamped with the current time. Entries older than the maximum age are
	 * dropped here, at most once every minTrimDelay ms.
	 */
	public synchronized void put(K k, V v) {
		long now = System.currentTimeMillis();
		if (now - lastTrimTime >= minTrimDelay) {
			lastTrimTime = now;
			map.values().removeIf(w -> now - w.time > maxAgeMS);
		}
		TimeWrapper w = new TimeWrapper();
		w.element = v;
		w.time = now;
		map.put(k, w);
	}

	/** The element, or null when there is none or it is older than the maximum age. */
	public synchronized V get(K k) {
		TimeWrapper w = map.get(k);
		if (w == null || System.currentTimeMillis() - w.time > maxAgeMS) {
			return null;
		}
		return w.element;
	}

	public synchronized V remove(K k) {

		TimeWrapper remove = map.remove(k);
		// A stored null element also returns null.
		if (remove == null) {
			return null;
		}
		return remove.element;
	}

	class TimeWrapper {
		V element;
		long time;
	}

}
