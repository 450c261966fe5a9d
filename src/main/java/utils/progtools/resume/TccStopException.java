package utils.progtools.resume;

/**
 * Thrown to unwind the current thread after its work was handed to a resumable wait; the work
 * goes on later in ThreadCreateCallback.pickUp.
 */
public class TccStopException extends RuntimeException {
	public TccStopException() {
		super("Thread handed over to a resumable wait", null, false, false);
	}
}
