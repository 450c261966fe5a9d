package com.syrorio.nodelink.utils;

import java.net.InetSocketAddress;
import java.net.Proxy;
import java.net.ProxySelector;
import java.net.URL;

public class ProxyUtil {

	/**
	 * The HTTP proxy the system would use for the URL, as { host, port }, or null when it goes
	 * direct.
	 */
	public static String[] detectProxy(URL url) throws Exception {
		ProxySelector selector = ProxySelector.getDefault();
		if (selector == null) {
			return null;
		}
		for (Proxy proxy : selector.select(url.toURI())) {
			if (proxy.type() == Proxy.Type.HTTP && proxy.address() instanceof InetSocketAddress) {
				InetSocketAddress addr = (InetSocketAddress) proxy.address();
				return new String[] { addr.getHostString(), Integer.toString(addr.getPort()) };
			}
		}
		return null;
	}
}
