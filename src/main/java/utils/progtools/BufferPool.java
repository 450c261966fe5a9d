package utils.progtools;

import java.util.ArrayList;

/**
 * Keeps up to maxPooled byte arrays that are given back, to hand out again instead of new ones.
 */
public class BufferPool {
	private final int maxPooled;
	private final ArrayList<byte[]> pool = new ArrayList<byte[]>();

	public BufferPool(int maxPooled) {
		this.maxPooled = maxPooled;
	}

	/** A buffer of at least size bytes; its contents are not cleared. */
	public synchronized byte[] get(int size) {
		for (int i = pool.size() - 1; i >= 0; i--) {
			if (pool.get(i).length >= size) return pool.remove(i);
		}
		return new byte[size];
	}

	public synchronized void done(byte[] buffer) {
		if (pool.size() < maxPooled) pool.add(buffer);
	}
}
