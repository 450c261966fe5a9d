package utils.progtools.arrays;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;

/**
 * A fixed list handed out in turn: nextItem gives each element and then starts again from the
 * first.
 */
public class CircularFixedList<T> {
	private final ArrayList<T> items;
	private int next = 0;

	public CircularFixedList(Collection<T> items) {
		this.items = new ArrayList<T>(items);
	}

	public synchronized void shuffle() {
		Collections.shuffle(items);
	}

	public synchronized int size() {
		return items.size();
	}

	public synchronized T nextItem() {
		T item = items.get(next);
		next = (next + 1) % items.size();
		return item;
	}
}
