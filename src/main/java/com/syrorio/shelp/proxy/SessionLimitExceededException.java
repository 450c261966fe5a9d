package com.syrorio.shelp.proxy;

/**
 * Thrown when the server refuses a request because the licensed session limit is reached; the
 * message is the server's explanation.
 */
public class SessionLimitExceededException extends Exception {

	public SessionLimitExceededException(String message) {
		super(message);
	}
}
