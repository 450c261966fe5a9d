package com.syrorio.sdesktop.util;

/**
 * Told when only a slow connection (HTTP) to the server could be made.
 */
public interface ConnectionSpeedListener {

	/**
	 * tcpPortToOpen is the port that outgoing TCP would need for a faster connection.
	 */
	public void connectionIsSlow(int tcpPortToOpen);
}
