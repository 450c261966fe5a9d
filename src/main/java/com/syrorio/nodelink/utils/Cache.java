package com.syrorio.nodelink.utils;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * A named cache of at most maxSize entries; adding past that drops the least recently used one.
 * dumpCacheStats lists the caches of this kind (utils.progtools.Cache lists its own).
 */
public class Cache<K, V> {

	private static final ArrayList<WeakReference<Cache>> ALL = new ArrayList<WeakReference<Cache>>();

	String name;
	int maxSize;
	long hits = 0;
	long misses = 0;
	LinkedHashMap<K, V> map;

	public Cache(String name, final int maxSize) {
		this.name = name;
		this.maxSize = maxSize;
		map = new LinkedHashMap<K, V>(16, 0.75f, true) {
			protected boolean removeEldestEntry(Map.Entry<K, V> eldest) {
				return size() > maxSize;
			}
		};
		synchronized (ALL) {
			ALL.removeIf(ref -> ref.get() == null);
			ALL.add(new WeakReference<Cache>(this));
		}
	}

	public synchronized void addToCache(K key, V value) {
		map.put(key, value);
	}

	public synchronized V getFromCache(K key) {
		V v = map.get(key);
		if (v == null) {
			misses++;
		} else {
			hits++;
		}
		return v;
	}

	/**
	 * A copy of the values, oldest use first; reading them does not count as a use.
	 */
	public synchronized Object[] getAllCacheObjects() {
		return map.values().toArray();
	}

	public static void dumpCacheStats() {
		ArrayList<Cache> caches = new ArrayList<Cache>();
		synchronized (ALL) {
			for (WeakReference<Cache> ref : ALL) {
				if (ref.get() != null) {
					caches.add(ref.get());
				}
			}
		}
		for (Cache c : caches) {
			synchronized (c) {
				System.out.println("[NL Cache] " + c.name + ": " + c.map.size() + "/" + c.maxSize + ", hits " + c.hits + ", misses " + c.misses);
			}
		}
	}
}
