package com.syrorio.shelp.util;

import java.lang.reflect.Field;
import java.net.URLConnection;

/**
 * Reaches the HTTP client (the kept-alive socket) behind a JDK HTTP connection, to tell whether a
 * request reused a socket. Null where the JDK does not allow the look inside.
 */
public class HttpClientMole {
	public static Object getHttpClientObject(URLConnection conn) {
		try {
			Class<?> c = conn.getClass();
			while (c != null) {
				try {
					Field f = c.getDeclaredField("http");
					f.setAccessible(true);
					return f.get(conn);
				} catch (NoSuchFieldException e) {
					c = c.getSuperclass();
				}
			}
		} catch (Throwable t) {
		}
		return null;
	}
}
