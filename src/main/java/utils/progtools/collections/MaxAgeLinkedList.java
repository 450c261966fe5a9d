package utils.progtools.collections;

import java.util.Iterator;
import java.util.LinkedList;

/**
 * Elements are kept for maxAgeMs after they were put, then forgotten.
 */
public class MaxAgeLinkedList<T> {
	private final long maxAgeMs;
	private final LinkedList<Object[]> list = new LinkedList<Object[]>();

	public MaxAgeLinkedList(long maxAgeMs) {
		this.maxAgeMs = maxAgeMs;
	}

	public synchronized void put(T element) {
		expire();
		list.addLast(new Object[] {element, System.currentTimeMillis()});
	}

	public synchronized boolean contains(T element) {
		expire();
		for (Object[] e : list) {
			if (e[0] == null ? element == null : e[0].equals(element)) return true;
		}
		return false;
	}

	private void expire() {
		long oldest = System.currentTimeMillis() - maxAgeMs;
		for (Iterator<Object[]> it = list.iterator(); it.hasNext();) {
			if ((Long) it.next()[1] < oldest) it.remove();
			else break;
		}
	}
}
