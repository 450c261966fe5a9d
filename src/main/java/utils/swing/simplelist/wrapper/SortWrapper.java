/*
 * Keeps a sorted copy of a source SimpleList by listening to it and mirroring each event in
 * comparator order. Inserts are placed by binary search. Removals are found by binary search or,
 * for a SortWrapperComparator, by its own match. Other kinds rebuild everything through
 * doFullSort. Each update runs between startBatch and endBatch, and the batch is closed in a
 * finally block.
 */
package utils.swing.simplelist.wrapper;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;

import utils.swing.simplelist.SimpleList;
import utils.swing.simplelist.listener.ListEvent;
import utils.swing.simplelist.listener.ListListener;

public class SortWrapper<T> extends SimpleList<T> implements ListListener<T> {
	private SimpleList<T> unsortedList;

	private Comparator<? super T> comparator;

	public SortWrapper(SimpleList<T> list, Comparator<? super T> comparator) {
		this.unsortedList = list;
		this.comparator = comparator;
		// Only later changes arrive here, so elements already in list stay out of this copy until
		// doFullSort runs.
		list.addListListener(this);
	}

	/**
	 * Takes a new order and sorts by it.
	 */
	public void setComparator(Comparator<? super T> comparator) {
		this.comparator = comparator;
		doFullSort();
	}

	public void doFullSort() {
		startBatch();
		try {
			// Dropping the old contents first keeps the rebuild from appending after them.
			clear();
			// Sorted before it is added, so the insert events carry the elements in their sorted places.
			ArrayList<T> sorted = new ArrayList<T>(unsortedList);
			Collections.sort(sorted, comparator);
			addAll(sorted);
		} finally {
			endBatch();
		}
	}

	public void listAltered(ListEvent<T> event) {
		switch (event.getBlockType()) {
			case ListEvent.INSERT:
				int start = event.getBlockStart();
				int end = event.getBlockEnd();
				startBatch();
				try {
					// The source already holds the new elements, so each is read at its own index,
					// start to end inclusive.
					for (int i = start; i <= end; i++) {
						T o = unsortedList.get(i);
						int insertionIndex = Collections.binarySearch(this, o, comparator);
						// the object was not found, so insert a new element here
						if (insertionIndex < 0) {
							// A miss returns -(insertion point)-1, so -3 becomes 2. A hit keeps
							// the found index, placing the element among its equals.
							insertionIndex = (-1 * insertionIndex) - 1;
						}
						add(insertionIndex, o);
					}
				} finally {
					endBatch();
				}
				break;
			case ListEvent.REMOVE:
				startBatch();
				try {
					for (int i = 0; i < event.getAffectedElements().size(); i++) {
						T o = event.getAffectedElements().get(i);
						int index = Collections.binarySearch(this, o, comparator);
						// A SortWrapperComparator finds it by its own equality instead.
						if (comparator instanceof SortWrapperComparator) {
							// The binary-search result is dropped, and a linear scan takes the
							// first stored element that the comparator matches.
							index = -1;
							for (int j = 0; j < size() && index < 0; j++)
								if (((SortWrapperComparator<T>) comparator).equalsOrUpdated(get(j), o)) index = j;
						}
						if (index < 0) continue;
						remove(index);
					}
				} finally {
					endBatch();
				}
				break;
			default:
				// CHANGE and any unknown kind rebuild the whole sorted copy.
				doFullSort();
		}
	}

	public static final Comparator COMPARABLE_COMPARATOR = new Comparator() {
		public int compare(Object o1, Object o2) {
			Method m;
			try {
				// The compareTo must be declared on o1's own class with a parameter of exactly
				// o2's runtime class. Every failure, including an exception inside compareTo or a
				// non-Integer result, surfaces as ClassCastException.
				m = o1.getClass().getDeclaredMethod("compareTo", new Class[] { o2.getClass() });
			} catch (NoSuchMethodException e) {
				throw new ClassCastException();
			}
			Object retVal;
			try {
				retVal = m.invoke(o1, new Object[] { o2 });
			} catch (IllegalAccessException e) {
				throw new ClassCastException();
			} catch (InvocationTargetException e) {
				throw new ClassCastException();
			}
			Integer i = new Integer(0);
			if (!i.getClass().isInstance(retVal))
				throw new ClassCastException();
			return ((Integer) retVal).intValue();
		}
	};

	public static final Comparator LEXICAL_COMPARATOR = new Comparator() {
		public int compare(Object o1, Object o2) {
			// Plain String ordering by char value, so "Zed" sorts before "apple".
			return o1.toString().compareTo(o2.toString());
		}
	};

	/**
	 * An order that also tells when a stored element stands for the given one.
	 */
	public static abstract class SortWrapperComparator<T> implements Comparator<T> {
		public abstract boolean equalsOrUpdated(T objectToUpdate, T newObject);
	}

	/**
	 * Orders by toString, optionally ignoring case.
	 */
	public static class LexicalSortWrapperComparator implements Comparator<Object> {
		private final boolean ignoreCase;

		public LexicalSortWrapperComparator(boolean ignoreCase) {
			this.ignoreCase = ignoreCase;
		}

		public int compare(Object o1, Object o2) {
			return ignoreCase ? LEXICAL_COMPARATOR_IGNORE_CASE.compare(o1, o2) : LEXICAL_COMPARATOR.compare(o1, o2);
		}
	}

	public static final Comparator LEXICAL_COMPARATOR_IGNORE_CASE = new Comparator() {
		public int compare(Object o1, Object o2) {
			// Lowercasing both makes "Zed" sort after "apple".
			return o1.toString().toLowerCase().compareTo(o2.toString().toLowerCase());
		}
	};
}
