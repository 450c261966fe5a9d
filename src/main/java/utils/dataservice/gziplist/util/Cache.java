package utils.dataservice.gziplist.util;

import java.util.Iterator;
import java.util.LinkedHashMap;

/**
 * Read chunks kept by key, oldest first. It has no limit of its own: the chunk list trims it from
 * the oldest end to its cache policy.
 */
public class Cache {

	private final LinkedHashMap<Object, Object> map = new LinkedHashMap<>();

	public synchronized Object getFromCache(Object key) {
		return map.get(key);
	}

	public synchronized void addToCache(Object key, Object value) {
		map.put(key, value);
	}

	/**
	 * Removes and returns the oldest entry, or null when empty.
	 */
	public synchronized Object removeFirstFromCache() {
		Iterator<Object> it = map.values().iterator();
		if (!it.hasNext())
			return null;
		Object first = it.next();
		it.remove();
		return first;
	}

	public synchronized int size() {
		return map.size();
	}

	public synchronized Object[] getAllCacheObjects() {
		return map.values().toArray();
	}

}
