package com.syrorio.shelp.util;

/**
 * Cleans a host name as a user types it: "https://example.com/login " gives "example.com".
 */
public class HostStripper {
	public static String strip(String host) {
		if (host == null) return null;
		host = host.trim();
		int scheme = host.indexOf("://");
		if (scheme >= 0) host = host.substring(scheme + 3);
		int path = host.indexOf('/');
		if (path >= 0) host = host.substring(0, path);
		return host.trim();
	}
}
