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
	}

}
