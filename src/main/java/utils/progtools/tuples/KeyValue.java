package utils.progtools.tuples;

/**
 * A key and its value; both may be changed in place.
 */
public class KeyValue<K, V> {
	public K key;
	public V value;

	public KeyValue(K key, V value) {
		this.key = key;
		this.value = value;
	}
}
