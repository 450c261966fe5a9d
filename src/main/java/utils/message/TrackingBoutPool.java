package utils.message;

import java.util.ArrayList;

import utils.progtools.BufferPool;
import utils.stream.OpenBoutPool;
import utils.stream.OpenByteArrayOutputStream;

/**
 * Hands out streams from an OpenBoutPool and remembers them, so that all of them go back to the
 * pool in one deallocateAll.
 */
public class TrackingBoutPool {

	private final OpenBoutPool pool;
	private final ArrayList<OpenByteArrayOutputStream> allocated = new ArrayList<>();

	/**
	 * bpool is not drawn on: message bytes are read straight into the pooled streams.
	 */
	public TrackingBoutPool(OpenBoutPool pool, BufferPool bpool) {
		this.pool = pool;
	}

	/**
	 * An empty stream from the pool.
	 */
	public synchronized OpenByteArrayOutputStream get() {
		OpenByteArrayOutputStream o = pool.get();
		o.reset();
		allocated.add(o);
		return o;
	}

	public synchronized void deallocateAll() {
		for (OpenByteArrayOutputStream o : allocated)
			pool.done(o);
		allocated.clear();
	}

}
