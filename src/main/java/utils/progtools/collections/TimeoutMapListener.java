package utils.progtools.collections;

/**
 * Told about an entry that TimeoutMap dropped because its time ran out.
 */
public interface TimeoutMapListener<K, V> {
	void objectTimedOut(K key, V value);
}
