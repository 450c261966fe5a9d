package utils.progtools;

import java.lang.ref.WeakReference;
import java.util.AbstractMap;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Set;

/**
 * A named cache holding at most maxSize entries. Adding past that drops the least recently used
 * entry and tells its listener (the one given with the entry, else the universal one). Entries
 * taken out with removeFromCache or clear are not reported.
 */
public class Cache<K, V> {
	private static final ArrayList<WeakReference<Cache<?, ?>>> ALL = new ArrayList<WeakReference<Cache<?, ?>>>();
	private long hits = 0;
	private long misses = 0;
	private final String name;
	private final int maxSize;
	private final LinkedHashMap<K, V> map = new LinkedHashMap<K, V>(16, 0.75f, true);
	private final HashMap<K, CacheListener<K, V>> listeners = new HashMap<K, CacheListener<K, V>>();
	private CacheListener<K, V> universalListener;

	public Cache(String name, int maxSize) {
		this.name = name;
		this.maxSize = maxSize;
		synchronized (ALL) {
			ALL.removeIf(ref -> ref.get() == null);
			ALL.add(new WeakReference<Cache<?, ?>>(this));
		}
	}

	/** Prints size, limit and hit rate of every cache still in use. */
	public static void dumpCacheStats() {
		ArrayList<Cache<?, ?>> caches = new ArrayList<Cache<?, ?>>();
		synchronized (ALL) {
			for (WeakReference<Cache<?, ?>> ref : ALL) if (ref.get() != null) caches.add(ref.get());
		}
		for (Cache<?, ?> c : caches) {
			synchronized (c) {
				System.out.println("[Cache] " + c.name + ": " + c.map.size() + "/" + c.maxSize + ", hits " + c.hits + ", misses " + c.misses);
			}
		}
	}

	public void setUniversalCacheListener(CacheListener<K, V> listener) {
		this.universalListener = listener;
	}

	public void addToCache(K key, V value) {
		addToCache(key, value, null);
	}

	public void addToCache(K key, V value, CacheListener<K, V> listener) {
		ArrayList<Map.Entry<K, V>> evicted = new ArrayList<Map.Entry<K, V>>();
		ArrayList<CacheListener<K, V>> told = new ArrayList<CacheListener<K, V>>();
		synchronized (this) {
			map.put(key, value);
			if (listener != null) listeners.put(key, listener);
			else listeners.remove(key);
			Iterator<Map.Entry<K, V>> it = map.entrySet().iterator();
			while (map.size() > maxSize && it.hasNext()) {
				Map.Entry<K, V> eldest = it.next();
				evicted.add(new AbstractMap.SimpleEntry<K, V>(eldest));
				it.remove();
				CacheListener<K, V> l = listeners.remove(eldest.getKey());
				told.add(l != null ? l : universalListener);
			}
		}
		// Listeners are told outside the cache's lock, as they may take locks of their own.
		for (int i = 0; i < evicted.size(); i++) {
			if (told.get(i) == null) continue;
			try {
				told.get(i).removedFromCache(evicted.get(i).getKey(), evicted.get(i).getValue());
			} catch (Throwable t) {
				System.out.println("[Cache] " + name + " listener failed: " + t);
			}
		}
	}

	public synchronized V getFromCache(K key) {
		V value = map.get(key);
		if (value == null) misses++;
		else hits++;
		return value;
	}

	public synchronized V removeFromCache(K key) {
		listeners.remove(key);
		return map.remove(key);
	}

	public synchronized boolean containsKey(K key) {
		return map.containsKey(key);
	}

	/** A copy, so the caller may read entries while walking it. */
	public synchronized Set<K> getKeySet() {
		return new HashSet<K>(map.keySet());
	}

	public synchronized int size() {
		return map.size();
	}

	public synchronized void clear() {
		map.clear();
		listeners.clear();
	}
}
