package com.syrorio.sdesktop.interfaces;

/**
 * An interface that allows the client library to send session messages to
 * the user interface.
 */
public interface ClientUserInterfaceMessaging
{
	/**
	 * Indicates that the connection has started.
	 */
	public void setConnecting();

	/**
	 * Indicates that the connection has failed.
	 */
	public void setConnectionFailed(String errMsg);

	/**
	 * Indicates that the connection has been made.
	 */
	public void setConnected();

	/**
	 * Sets an additional message.
	 */
	public void setAdditionalMessage(String m);

	/**
	 * Indicates that the session has ended, with a message for the user.
	 */
	public void setSessionEnded(String m);

	/**
	 * Indicates that the session is ending.
	 */
	public void setSessionEnding(boolean msg);
}
