package com.syrorio.shelp.util;

/**
 * The HTTP proxy given on the command line, which takes the place of the one the system
 * reports. Null while none was given.
 */
public class ProxyOverride {
	public static String PROXY_HOST = null;
	public static String PROXY_PORT = null;
}
