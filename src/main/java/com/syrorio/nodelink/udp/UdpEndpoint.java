/*
 * Describes a UDP peer by address and port and builds a UdpTransport that carries its connect
 * timeout. After construction it can also take a local port, an existing DatagramSocket to reuse,
 * a forwarding ID, a replacement return address and an alternate packet handler.
 */
package com.syrorio.nodelink.udp;

import com.syrorio.nodelink.Endpoint;
import com.syrorio.nodelink.Node;
import com.syrorio.nodelink.Transport;

import java.net.DatagramSocket;
import java.net.InetAddress;

public class UdpEndpoint implements Endpoint {

	InetAddress inetaddr;
	String host;
	int port;
	/**
	 * A value of -1 means no local port has been set.
	 */
	int lport = -1;
	String stringval;
	boolean isServerEndpoint = false;
	long udpConnectTimeout = 10 * 1000;
	String bindIp = null;
	long lastReceivedData = 0;
	UdpPacketHandler alt;
	/**
	 * Zero means no forwarding ID, since hasForwardingID tests against it, so setting 0 clears the
	 * ID.
	 */
	short forwardingID = 0;
	DatagramSocket useSock;
	Object sendBuffer;

	public UdpEndpoint(String host, int port) {
		this.host = host;
		this.port = port;
		try {
			// If name resolution fails, the error is printed, inetaddr stays null and the endpoint
			// is still built.
			inetaddr = InetAddress.getByName(host);
		} catch (Exception x) {
			x.printStackTrace();
		}
		stringval = host + ":" + port;
	}

	public UdpEndpoint(InetAddress returnhost, int port) {
		inetaddr = returnhost;

		this.port = port;
		stringval = returnhost + ":" + port;
	}

	public DatagramSocket getExistingDatagramSocket() {
		return useSock;
	}
	
	public void setExistingDatagramSocket(DatagramSocket dsock) {
		useSock = dsock;
	}

	public boolean hasForwardingID() {
		return forwardingID != 0;
	}

	public void setForwardingID(short fid) {
		forwardingID = fid;
	}

	public void setLocalPort(int port) {
		lport = port;
	}

	public void setReturnHost(InetAddress addr) {
		inetaddr = addr;
	}

	public void setUdpConnectTimeout(long millis) {
		udpConnectTimeout = millis;
	}

	public void setBindIp(String ip) {
		bindIp = ip;
	}

	public String toString() {
		return stringval;
	}

	public Transport newTransport(Node n) {
		return new UdpTransport(n, udpConnectTimeout);
	}

	public void setIsServerEndpoint(boolean b) {
		this.isServerEndpoint = b;
	}

	public boolean isServerEndpoint() {
		return isServerEndpoint;
	}

	public void setAlternateSocketHandler(UdpPacketHandler handler) {
		this.alt = handler;
	}

	public UdpPacketHandler getAlternateSocketHandler() {
		return alt;
	}
	long discardAllUntil = 0;

}
