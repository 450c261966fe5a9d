package com.syrorio.nodelink.http;

import com.syrorio.nodelink.Endpoint;
import com.syrorio.nodelink.Node;
import com.syrorio.nodelink.Transport;
import com.syrorio.nodelink.http.extend.HttpServerFactory;

import java.net.URL;

/**
 * A node reached by HTTP requests to a URL (full duplex HTTP transport). On the accepting side
 * the requests come through the web server set with setHttpServerFactory.
 */
public class HttpEndpoint implements Endpoint {

	URL url;
	HttpServerFactory factory;
	DefaultHttpClientFactory cfactory;
	boolean isServerEndpoint = false;

	public HttpEndpoint(URL url) {
		this(url, true);
	}

	/**
	 * checkCertificates false accepts any certificate on https (servers mostly have their own
	 * self-signed one).
	 */
	public HttpEndpoint(URL url, boolean checkCertificates) {
		this.url = url;
		this.cfactory = new DefaultHttpClientFactory(checkCertificates);
	}

	public void setHttpServerFactory(HttpServerFactory factory) {
		this.factory = factory;
	}

	public Transport newTransport(Node n) {
		return new FullDuplexHttpTransport(n);
	}

	public void setIsServerEndpoint(boolean b) {
		isServerEndpoint = b;
	}

	public String toString() {
		return url.toString();
	}
}
