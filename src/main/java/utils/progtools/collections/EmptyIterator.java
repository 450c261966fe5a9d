package utils.progtools.collections;

import java.util.Iterator;
import java.util.NoSuchElementException;

/**
 * An iterator over nothing.
 */
public class EmptyIterator<T> implements Iterator<T> {
	public boolean hasNext() {
		return false;
	}

	public T next() {
		throw new NoSuchElementException();
	}
}
