package utils.stream;

import java.util.ArrayList;

/**
 * Keeps up to maxPooled OpenByteArrayOutputStreams for reuse. get() hands out an empty one;
 * done() returns it to the pool.
 */
public class OpenBoutPool {
	final int maxPooled;
	final int initialSize;
	final ArrayList<OpenByteArrayOutputStream> pool = new ArrayList<OpenByteArrayOutputStream>();

	public OpenBoutPool(int maxPooled, int initialSize) {
		this.maxPooled = maxPooled;
		this.initialSize = initialSize;
	}

	public OpenByteArrayOutputStream get() {
		synchronized (pool) {
			if (!pool.isEmpty()) return pool.remove(pool.size() - 1);
		}
		return new OpenByteArrayOutputStream(initialSize);
	}

	public void done(OpenByteArrayOutputStream bout) {
		bout.reset();
		synchronized (pool) {
			if (pool.size() < maxPooled) pool.add(bout);
		}
	}
}
