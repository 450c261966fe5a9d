package com.syrorio.nodelink.http.extend;

import java.net.URL;

/**
 * A web server that can pass the requests for a URL to a processor.
 */
public interface HttpServerFactory {

	public void redirectUrlRequests(URL url, HttpRequestProcessor handler) throws Exception;

}
