package com.syrorio.sdesktop.interfaces;

/**
 * Knows how many technician connections are live.
 */
public interface ConnectionCountProvider {

	/**
	 * Counts the live connections, leaving out notIncluding (which may be null).
	 */
	public int getLiveConnectionCount(ServerConnection notIncluding);
}
