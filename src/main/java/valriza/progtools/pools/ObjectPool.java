package valriza.progtools.pools;

import java.util.ArrayDeque;

/**
 * Keeps objects for reuse: get hands out a kept object or allocates a new one, done cleans an
 * object and keeps it, up to max objects.
 */
public abstract class ObjectPool<T> {
	private final ArrayDeque<T> free = new ArrayDeque<T>();
	private final int max;

	public ObjectPool(int max) {
		this.max = max;
	}

	protected abstract T allocate();

	/** Makes a returned object ready to be handed out again. */
	protected abstract void clean(T t);

	public T get() {
		synchronized (free) {
			T t = free.poll();
			if (t != null) return t;
		}
		return allocate();
	}

	public void done(T t) {
		clean(t);
		synchronized (free) {
			if (free.size() < max) free.push(t);
		}
	}
}
