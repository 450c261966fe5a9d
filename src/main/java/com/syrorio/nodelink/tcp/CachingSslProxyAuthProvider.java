/*
 * Wraps another proxy credential provider and returns its first non-null answer for every later
 * host and port; a null answer is asked for again next time.
 */
package com.syrorio.nodelink.tcp;

public class CachingSslProxyAuthProvider implements SslProxyAuthProvider {

	SslProxyAuthProvider tocache;
	public CachingSslProxyAuthProvider(SslProxyAuthProvider tocache) {
		this.tocache = tocache;
	}
	String[] cached;

	public String[] getBasicCredentials(String proxyHost, int proxyPort) {
		
			if (cached != null)
				return cached;
			
			cached = tocache.getBasicCredentials(proxyHost, proxyPort);
			return cached;
		
	}
}
