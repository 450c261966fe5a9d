package com.syrorio.nodelink;

/**
 * Where a node can be reached on one kind of transport (a TCP host and port, a URL, ...).
 */
public interface Endpoint {

	/**
	 * A new transport of this endpoint's kind, working for node n.
	 */
	public Transport newTransport(Node n);

	public void setIsServerEndpoint(boolean b);

}
