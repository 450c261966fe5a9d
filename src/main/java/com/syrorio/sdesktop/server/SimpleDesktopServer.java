package com.syrorio.sdesktop.server;

/**
 * How the shared machine's desktop server reaches technicians. These hold for the whole JVM and
 * are set before the first SDesktopServerController is made.
 */
public class SimpleDesktopServer {

	/** Only call out to the technician's server; never listen for incoming connections. */
	public static boolean callback_only = false;

	/** Calls go through the proxy server, which introduces the customer to a technician. */
	public static boolean callback_via_proxy_server = false;
}
