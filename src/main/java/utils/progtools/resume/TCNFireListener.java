package utils.progtools.resume;

/**
 * Told when a ThreadCreateNotifier fires.
 */
public interface TCNFireListener {
	void tcnFired(ThreadCreateNotifier notifier);
}
