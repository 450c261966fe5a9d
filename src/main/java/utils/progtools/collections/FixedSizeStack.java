package utils.progtools.collections;

import java.util.LinkedList;

/**
 * A stack of at most max elements; pushing onto a full stack drops the oldest. peek and pop give
 * null when empty.
 */
public class FixedSizeStack<T> {
	private final int max;
	private final LinkedList<T> list = new LinkedList<T>();

	public FixedSizeStack(int max) {
		this.max = max;
	}

	public void put(T element) {
		list.addFirst(element);
		while (list.size() > max) list.removeLast();
	}

	public T peek() {
		return list.peekFirst();
	}

	public T pop() {
		return list.pollFirst();
	}
}
