package utils.progtools.collections;

import java.util.Iterator;
import java.util.List;
import java.util.ListIterator;

/**
 * Walks a list from its last element to its first; the iterator's remove removes from the list.
 */
public class ListReverser<T> implements Iterable<T> {
	private final List<T> list;

	public ListReverser(List<T> list) {
		this.list = list;
	}

	public Iterator<T> iterator() {
		final ListIterator<T> it = list.listIterator(list.size());
		return new Iterator<T>() {
			public boolean hasNext() {
				return it.hasPrevious();
			}

			public T next() {
				return it.previous();
			}

			public void remove() {
				it.remove();
			}
		};
	}
}
