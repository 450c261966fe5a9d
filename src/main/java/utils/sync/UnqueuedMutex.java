package utils.sync;

import java.util.concurrent.Semaphore;

/**
 * A mutex without a fair queue: whichever waiting thread gets in first after a release gets it.
 * acquire() takes it, release() gives it back.
 */
public class UnqueuedMutex extends Semaphore {
	public UnqueuedMutex() {
		super(1, false);
	}
}
