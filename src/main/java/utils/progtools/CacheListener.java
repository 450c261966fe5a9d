package utils.progtools;

/**
 * Told when a Cache drops an entry because it is full.
 */
public interface CacheListener<K, V> {
	void removedFromCache(K key, V value);
}
