/*
 * Names an in-process endpoint by a string key and creates LocalTransport instances for a node;
 * keys made by the no-argument constructor come from a shared counter.
 */
package com.syrorio.nodelink.loc;

import com.syrorio.nodelink.Endpoint;
import com.syrorio.nodelink.Node;
import com.syrorio.nodelink.Transport;

public class  LocalEndpoint implements Endpoint {
	static Object LOCK = new Object();
	static long next = 0;
	
	String key; 
	/**
	 * The counter is updated under LOCK, so concurrent constructors get distinct keys such as
	 * loc1, loc2 and loc3.
	 */
	private static String nextKey() {
		synchronized (LOCK) {
			next++;
			return "loc"+Long.toString(next);
		}
	}
	public LocalEndpoint() {
		this(nextKey());
	}
	public LocalEndpoint(String key) {
		this.key = key;
	}
	
	public String getKey() {
		return this.key;
	}
	
	public Transport newTransport(Node n) {
		return new LocalTransport(n);
	}
	
	boolean server;
	public void setIsServerEndpoint(boolean b) {
		server = b;
	}

	public String toString() {
		return key;
	}
}
