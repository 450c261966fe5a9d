package utils.swing.simplelist.wrapper;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.Collections;
import java.util.Comparator;

import utils.swing.simplelist.SimpleList;
import utils.swing.simplelist.listener.ListEvent;
import utils.swing.simplelist.listener.ListListener;

/**
 * Keeps a copy of unsortedList sorted by comparator and updates it from that list's events.
 */
public class SortWrapper extends SimpleList implements ListListener {
	private SimpleList unsortedList;

	private Comparator comparator;

	public SortWrapper(SimpleList list, Comparator comparator) {
		this.unsortedList = list;
		this.comparator = comparator;
		list.addListListener(this);
	}

	private void doFullSort() {
		startBatch();
		clear();
		addAll(unsortedList);
		Collections.sort(this, comparator);
		endBatch();
	}

	public void listAltered(ListEvent event) {
		switch (event.getBlockType()) {
			case ListEvent.INSERT:
				int start = event.getBlockStart();
				int end = event.getBlockEnd();
				startBatch();
				for (int i = start; i <= end; i++) {
					Object o = unsortedList.get(i);
					// Binary search requires this list to stay sorted by the same comparator.
					int insertionIndex = Collections.binarySearch(this, o, comparator);
					// the object was not found, so insert a new element here
					if (insertionIndex < 0) {
						// A miss returns minus the insertion point minus one, e.g. -3 gives index
						// 2.
						insertionIndex = (-1 * insertionIndex) - 1;
					}
					add(insertionIndex, o);
				}
				endBatch();
				break;
			case ListEvent.REMOVE:
				startBatch();
				for (int i = 0; i < event.getAffectedElements().size(); i++) {
					Object o = event.getAffectedElements().get(i);
					// Finds the removed element by comparison, so it relies on the element still
					// comparing equal to a stored copy.
					int index = Collections.binarySearch(this, o, comparator);
					remove(index);
				}
				endBatch();
				break;
			// CHANGE and unknown types rebuild and re-sort the whole copy.
			default:
				doFullSort();
		}
	}

	/**
	 * Only finds a compareTo declared on o1's own class with exactly o2's class as parameter;
	 * inherited methods do not match. Every failure is reported as ClassCastException.
	 */
	public static final Comparator COMPARABLE_COMPARATOR = new Comparator() {
		public int compare(Object o1, Object o2) {
			Method m;
			try {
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
			// The result must be an Integer.
			if (!i.getClass().isInstance(retVal))
				throw new ClassCastException();
			return ((Integer) retVal).intValue();
		}
	};

	public static final Comparator LEXICAL_COMPARATOR = new Comparator() {
		public int compare(Object o1, Object o2) {
			return o1.toString().compareTo(o2.toString());
		}
	};

	public static final Comparator LEXICAL_COMPARATOR_IGNORE_CASE = new Comparator() {
		public int compare(Object o1, Object o2) {
			// Both strings are lowercased with the default locale before comparing.
			return o1.toString().toLowerCase().compareTo(o2.toString().toLowerCase());
		}
	};
}
