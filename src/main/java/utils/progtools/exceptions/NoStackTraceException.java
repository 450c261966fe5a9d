package utils.progtools.exceptions;

/**
 * An exception for expected outcomes, such as a refused login. No stack trace is filled in, so it
 * is cheap to create and short to print.
 */
public class NoStackTraceException extends Exception {
	public NoStackTraceException() {
		super();
	}

	public NoStackTraceException(String message) {
		super(message);
	}

	@Override
	public synchronized Throwable fillInStackTrace() {
		return this;
	}
}
