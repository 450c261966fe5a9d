package com.syrorio.nodelink.tcp;

/**
 * Gives the user name and password ({ user, password }) for a proxy that asks for them.
 */
public interface SslProxyAuthProvider {

	public String[] getBasicCredentials(String proxyHost, int proxyPort);

}
