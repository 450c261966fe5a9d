package utils.progtools;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

/**
 * A list of values per key. get gives null for a key never added.
 */
public class MapOfLists<K, V> extends HashMap<K, List<V>> {
	private final boolean allowDuplicates;

	/** Without allowDuplicates, a value already in a key's list is not added again. */
	public MapOfLists(boolean allowDuplicates) {
		this.allowDuplicates = allowDuplicates;
	}

	public void add(K key, V value) {
		List<V> list = get(key);
		if (list == null) {
			list = new ArrayList<V>();
			put(key, list);
		}
		if (allowDuplicates || !list.contains(value)) list.add(value);
	}
}
