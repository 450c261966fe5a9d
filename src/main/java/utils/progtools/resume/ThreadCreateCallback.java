package utils.progtools.resume;

/**
 * Work that gave up its thread to wait (see TccMap). pickUp is called on a new thread when the
 * wait ends, with what was fired (null on timeout) and the time the firing began.
 */
public interface ThreadCreateCallback {
	void pickUp(Object stuff, long startTime);

	/**
	 * The group that the resuming thread is started in.
	 */
	ThreadGroup getTccThreadGroup();
}
