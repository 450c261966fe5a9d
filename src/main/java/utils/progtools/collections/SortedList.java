package utils.progtools.collections;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;

/**
 * A list kept in order: add puts each element at its sorted place, after any equal ones. Without
 * a comparator the elements' natural order is used, or for elements that are not Comparable,
 * their text ignoring case.
 */
public class SortedList<T> extends ArrayList<T> {
	private final Comparator<? super T> comparator;

	public SortedList() {
		this(null);
	}

	public SortedList(Comparator<? super T> comparator) {
		this.comparator = comparator;
	}

	@Override
	public boolean add(T element) {
		int i = Collections.binarySearch(this, element, this::compare);
		if (i < 0) i = -i - 1;
		// binarySearch may find any of several equal elements, so step past the rest.
		while (i < size() && compare(get(i), element) <= 0) i++;
		super.add(i, element);
		return true;
	}

	@SuppressWarnings("unchecked")
	private int compare(T a, T b) {
		if (comparator != null) return comparator.compare(a, b);
		if (a instanceof Comparable && b instanceof Comparable) return ((Comparable<T>) a).compareTo(b);
		return String.valueOf(a).compareToIgnoreCase(String.valueOf(b));
	}
}
