/*
 * Reports whether the HTTP client object behind a URLConnection, found through HttpClientMole, is
 * absent from this tracker's cache. A new object is cached, logged and returns true; a cached one,
 * or one that could not be found, returns false.
 */
package com.syrorio.shelp.util;

import java.net.URLConnection;

import utils.progtools.Cache;

public class HttpClientSocketTracker {
	String name;
	public HttpClientSocketTracker(String name) {
		this.name = name;
	}
	Cache cache = new Cache("HttpClientSocketTracker", 8);
	public boolean checkForNewSocket(URLConnection conn) {
		Object httpClientObject = HttpClientMole.getHttpClientObject(conn);
		if (httpClientObject == null) {
			System.out.println("[Http Tracker, "+name+"] *** WARNING, unable to check HTTP client socket");
			return false;
		}
		if (cache.getFromCache(httpClientObject) == null) {
			cache.addToCache(httpClientObject, httpClientObject);
			System.out.println("[Http Tracker, "+name+"] New Socket ("+cache.size()+")");
			return true;
		}
		return false;
	}
}
