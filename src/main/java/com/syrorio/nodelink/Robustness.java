package com.syrorio.nodelink;

/**
 * Failures the transports can be told to fake, for testing how links cope.
 */
public class Robustness {

	public static boolean ALL_TCP_CONNECTIONS_FAIL = false;
	public static boolean HALF_SSL_TCP_CONNECTIONS_FAIL = false;
	public static boolean ALL_TCP_BINDS_FAIL = false;
	public static boolean ALL_UDP_BINDS_FAIL = false;
	public static boolean ALL_HTTP_BINDS_FAIL = false;
	/**
	 * Set to close the next TCP socket a packet is sent on (cleared once done).
	 */
	public static boolean BROKEN_UNDERLYING_CONNECTION = false;

}
