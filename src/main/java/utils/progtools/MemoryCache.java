package utils.progtools;

import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * A cache bounded by the total size given with the entries; adding past maxSize drops the least
 * recently used entries.
 */
public class MemoryCache {
	private final long maxSize;
	private long size = 0;
	private final LinkedHashMap<Object, Object[]> map = new LinkedHashMap<Object, Object[]>(16, 0.75f, true);

	public MemoryCache(long maxSize) {
		this.maxSize = maxSize;
	}

	public synchronized void addToCache(Object key, Object value, long entrySize) {
		Object[] old = map.put(key, new Object[] {value, entrySize});
		if (old != null) size -= (Long) old[1];
		size += entrySize;
		Iterator<Map.Entry<Object, Object[]>> it = map.entrySet().iterator();
		while (size > maxSize && it.hasNext()) {
			size -= (Long) it.next().getValue()[1];
			it.remove();
		}
	}

	public synchronized Object getFromCache(Object key) {
		Object[] entry = map.get(key);
		return entry == null ? null : entry[0];
	}

	public synchronized void clear() {
		map.clear();
		size = 0;
	}
}
