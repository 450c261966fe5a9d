/*
 * Listens on one TCP port for a Node and checks each incoming raw socket: connections whose first
 * bytes start with an HTTP method go to a WebDownloadServer, and other connections are left to the
 * transport. The constructor registers two endpoints with the Node. The first is a TCP endpoint
 * with this object as its alternate socket handler, and the second is an HTTP endpoint with this
 * object as its server factory. Both returned transports are kept for later cleanup and shutdown.
 * The request processor used for web connections is stored by redirectUrlRequests and read by
 * incomingSocket, so each web socket gets whatever processor is set when it arrives.
 */
package com.syrorio.shelp.proxy;

import com.syrorio.CentralDebugging;
import com.syrorio.nodelink.Node;
import com.syrorio.nodelink.Transport;
import com.syrorio.nodelink.http.FullDuplexHttpTransport;
import com.syrorio.nodelink.http.HttpEndpoint;
import com.syrorio.nodelink.http.extend.HttpRequestProcessor;
import com.syrorio.nodelink.http.extend.HttpServerFactory;
import com.syrorio.nodelink.tcp.TcpEndpoint;
import com.syrorio.nodelink.tcp.TcpSocketHandler;
import com.syrorio.nodelink.tcp.TcpTransport;
import com.syrorio.nodelink.udp.UdpEndpoint;

import java.net.Socket;
import java.net.URL;

import utils.stream.SocketLeaks;
import utils.switches.Switches;
import utils.udp.bidirectional.UDPListener;

public class PortServer extends Thread implements TcpSocketHandler, HttpServerFactory {
	
	String ip;
	int port;
	HttpRequestProcessor hproc;
	AccessManager access;
	
	public void clearTimedOut() {
		// Does nothing unless the full-duplex wait-timeout switch is on, and then acts only when
		// the HTTP transport returned by the Node is a FullDuplexHttpTransport.
		if (Switches.SH_1468_fullDuplexPacketWaitTimeout) {
			if (Switches.SH_1468_debugging) {
				System.out.println("[SH-1468] Clearing any old FullDuplexHttpTransport buffers now");
			}
			if (httptransport instanceof FullDuplexHttpTransport) {
				FullDuplexHttpTransport fdp = (FullDuplexHttpTransport)httptransport;
				fdp.clearOldBuffers();
			}
		}
	}
	
	public void testKillAllTcp() {
		try {
			// Any failure is printed and swallowed, so callers cannot tell whether the connections
			// were closed.
			transport.cleanupAllConnections();
		} catch (Exception x) {
			x.printStackTrace();
		}
	}
	
	public void shutdown() {
		try {
			// Only the TCP endpoint stops accepting; the HTTP endpoint and any open connections
			// are not touched here.
			transport.stopAcceptingOn(ep);
		} catch (Throwable t) {
			t.printStackTrace();
		}
	}
	
	public String getIP() {
		return ip;
	}
	public int getPort() {
		return port;
	}
	
	
	private TcpEndpoint ep;
	private TcpTransport transport;
	private UdpEndpoint udpEp;
	private HttpEndpoint httpEp;
	private Transport httptransport;
	
	public PortServer(Node me, int port, AccessManager access, UDPListener udplist) throws Exception {
		this(me, null, port, access, udplist);
		
	}
	
	public PortServer(Node me, String ip, int port, AccessManager access, UDPListener udplist) throws Exception {
		super("PortServer");
		this.ip = ip;
		this.port = port;
		this.access = access;
		
		ep = new TcpEndpoint("localhost", port);
		ep.setAlternateSocketHandler(this);
		// A null ip, which the shorter constructor always passes, leaves the endpoint's default
		// bind address in place.
		if (ip != null) {
			ep.setBindIp(ip);
		}
		// The cast relies on the Node returning a TcpTransport for a TcpEndpoint; any other
		// transport makes the constructor throw ClassCastException.
		transport = (TcpTransport)me.acceptIncomingOn(ep);
		
		httpEp = new HttpEndpoint(new URL("http://localhost/data"));
		httpEp.setHttpServerFactory(this);
		httptransport = me.acceptIncomingOn(httpEp);
	}
	
	/* (non-Javadoc)
	 * @see com.syrorio.nodelink.tcp.TcpSocketHandler#incomingNodelinkSocket(java.net.Socket)
	 */
	public void incomingNodelinkSocket(Socket sock) {
		if (CentralDebugging.PX_DEBUG_SOCKETS) SocketLeaks.track(sock);
	}

	/* (non-Javadoc)
	 * @see com.syrorio.nodelink.tcp.TcpSocketHandler#incomingSocket(byte[], java.net.Socket)
	 */
	public boolean incomingSocket(byte[] initialData, Socket sock) {
		if (CentralDebugging.PX_DEBUG_SOCKETS) SocketLeaks.track(sock);
		try {
			// The bytes are decoded as ASCII and upper-cased so that method names match in any
			// case; for OPTIONS only the first four letters are tested.
			String start = new String(initialData, "ASCII").toUpperCase();
			if (
					start.startsWith("GET") ||
					start.startsWith("PUT") || 
					start.startsWith("POST") || 
					start.startsWith("HEAD") || 
					start.startsWith("OPTI")) {
				
				if (CentralDebugging.PX_DEBUG_SOCKETS) {
					SocketLeaks.associate(sock, "Initial", start);
					SocketLeaks.associate(sock, "ConnType", "Web");
				}
				// Returning true after this hands the socket to the WebDownloadServer, which
				// receives whatever hproc holds at this moment.
				new WebDownloadServer(initialData, sock, hproc, access);
				return true;
			}
		} catch (Exception x) {
			x.printStackTrace();
		}
		// Any other opening, or an exception while decoding or starting the web server, ends here
		// with false.
		return false;
	}
	
	public void redirectUrlRequests(URL url, HttpRequestProcessor handler) throws Exception {
		// The url argument is ignored; only the handler is kept, and it replaces any earlier one.
		this.hproc = handler;
	}
	
}
