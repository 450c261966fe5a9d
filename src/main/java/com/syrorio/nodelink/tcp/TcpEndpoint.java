/*
 * Describes a TCP target by host and port, optionally over SSL or through an SSL proxy, and builds
 * a TcpTransport that carries the endpoint's connect timeout. The toString label is fixed when the
 * endpoint is constructed, and later setters do not change it.
 */
package com.syrorio.nodelink.tcp;

import com.syrorio.nodelink.Endpoint;
import com.syrorio.nodelink.Node;
import com.syrorio.nodelink.Transport;
import com.syrorio.nodelink.utils.SocketRestrictor;

public class TcpEndpoint implements Endpoint {

	String host;
	int port;
	String stringval;
	String proxyhost;
	int proxyport;
	SslProxyAuthProvider auth;
	boolean ssl;
	boolean isServerEndpoint = false;
	/**
	 * Connect timeout in milliseconds, ten seconds by default. newTransport reads it, so it must
	 * be set before that call to take effect.
	 */
	long tcpConnectTimeout = 10*1000;
	long lastReceivedData = 0;
	String bindIp = null;
	TcpSocketHandler alt;

	public TcpEndpoint(String host, int port) {
		this.host = host;
		this.port = port;
		stringval = host+":"+port;
	}
	
	public TcpEndpoint(String host, int port, boolean SSL) {
		this(host, port);
		this.ssl = SSL;
	}

	public TcpEndpoint(String host, int port, String sslproxy, int sslproxyport) {
		this(host, port);
		this.proxyhost = sslproxy;
		this.proxyport = sslproxyport;
		this.auth = null;
		// For example, host a, port 80 through proxy p, port 3128 prints as a:80 via p:3128.
		stringval = host+":"+port+" via "+sslproxy+":"+sslproxyport;
	}
	
	public TcpEndpoint(String host, int port, String sslproxy, int sslproxyport, SslProxyAuthProvider auth) {
		this(host, port);
		this.proxyhost = sslproxy;
		this.proxyport = sslproxyport;
		// The given provider is wrapped so that a non-null credential answer is fetched at most
		// once per endpoint.
		this.auth = new CachingSslProxyAuthProvider(auth);
		// The ?@ shows that proxy credentials are in use without putting them in the label.
		stringval = host+":"+port+" via ?@"+sslproxy+":"+sslproxyport;
	}

	public void setTcpConnectTimeout(long millis) {
		tcpConnectTimeout = millis;
	}

	public void setBindIp(String ip) {
		bindIp = ip;
	}
	
	public String toString() {
		return stringval;
	}

	public Transport newTransport(Node n) {
		return new TcpTransport(n, tcpConnectTimeout);
	}

	public void setIsServerEndpoint(boolean b) {
		this.isServerEndpoint = b;
	}

	public boolean isServerEndpoint() {
		return isServerEndpoint;
	}

	boolean aggressiveReconnect = false;

	public void setAlternateSocketHandler(TcpSocketHandler handler) {
		this.alt = handler;
	}

	public TcpSocketHandler getAlternateSocketHandler() {
		return alt;
	}
	SocketRestrictor sres = new SocketRestrictor();

}
