package utils.transaction.multi;

import java.io.IOException;

import utils.progtools.clock.TimingClock;

/**
 * The pending outcome of one conversation: a reply, an error, or nothing once it expires.
 */
public class AbstractMTTransactionResponse<T> {

	public static class MessageTransactionTimeoutException extends IOException {
		public MessageTransactionTimeoutException(String s) {
			super(s);
		}
	}

	/**
	 * When the caller stops waiting; 0 means never.
	 */
	long timeoutTimestamp = 0;

	private AbstractMTTransactionCallback<T> callback;
	private boolean done = false;
	private T response;
	private String errorLine, errorTrace;
	private boolean error = false;

	public void setCallback(AbstractMTTransactionCallback<T> callback) {
		this.callback = callback;
	}

	public boolean hasCallback() {
		return callback != null;
	}

	public AbstractMTTransactionCallback<T> getCallback() {
		return callback;
	}

	/**
	 * null means the conversation expired. A callback then hears it as an error, since nothing
	 * else will tell it.
	 */
	public synchronized void response(T resp) {
		this.response = resp;
		done = true;
		notifyAll();
		if (resp == null && callback != null)
			callback.mtTransactionError("Transaction timed out", null);
	}

	public synchronized void responseError(String errorLine, String errorTrace) {
		this.errorLine = errorLine;
		this.errorTrace = errorTrace;
		error = true;
		done = true;
		notifyAll();
	}

	/**
	 * An error reply is thrown as an IOException with the error line, the remote trace as its
	 * cause; no reply by timeoutTimestamp is thrown as a MessageTransactionTimeoutException.
	 */
	public synchronized T waitForResponse() throws IOException {
		try {
			while (!done) {
				if (timeoutTimestamp > 0) {
					long left = timeoutTimestamp - TimingClock.currentTimeMillis();
					if (left <= 0)
						break;
					wait(left);
				} else {
					wait();
				}
			}
		} catch (InterruptedException x) {
			throw new java.io.InterruptedIOException("Interrupted waiting for transaction response");
		}
		if (error)
			throw new IOException(errorLine, errorTrace == null ? null : new IOException(errorTrace));
		if (response == null)
			throw new MessageTransactionTimeoutException("No response to the transaction in time");
		return response;
	}

}
