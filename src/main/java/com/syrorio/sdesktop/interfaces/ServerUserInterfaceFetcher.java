package com.syrorio.sdesktop.interfaces;

/**
 * Hands over the customer's session window once it exists.
 */
public interface ServerUserInterfaceFetcher {

	public ServerUserInterface getServerUserInterface();
}
