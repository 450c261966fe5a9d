package utils.progtools.collections;

import java.util.LinkedList;

/**
 * A queue of at most max elements: put adds at the end and drops the oldest when full. peek and
 * pop take from the front and give null when empty.
 */
public class FixedSizeLinkedList<T> {
	private final int max;
	private final LinkedList<T> list = new LinkedList<T>();

	public FixedSizeLinkedList(int max) {
		this.max = max;
	}

	public void put(T element) {
		list.addLast(element);
		while (list.size() > max) list.removeFirst();
	}

	public T peek() {
		return list.peekFirst();
	}

	public T peekLast() {
		return list.peekLast();
	}

	public T pop() {
		return list.pollFirst();
	}

	public int size() {
		return list.size();
	}

	public boolean isEmpty() {
		return list.isEmpty();
	}

	public void clear() {
		list.clear();
	}

	/** The live list, oldest first. */
	public LinkedList<T> getList() {
		return list;
	}
}
