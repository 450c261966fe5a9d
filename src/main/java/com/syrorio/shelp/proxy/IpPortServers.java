package com.syrorio.shelp.proxy;

import utils.udp.bidirectional.PooledUDPServer;

/**
 * The TCP port server and the UDP server (null when UDP could not bind) bound to one IP and
 * port.
 */
public class IpPortServers {

	public final PortServer tcp;
	public final PooledUDPServer udp;

	public IpPortServers(PortServer tcp, PooledUDPServer udp) {
		this.tcp = tcp;
		this.udp = udp;
	}

	/** The bound IP, or null when listening on all IPs. */
	public String getIP() {
		return tcp.getIP();
	}

	public int getPort() {
		return tcp.getPort();
	}

	public void shutdown() {
		tcp.shutdown();
		if (udp != null) {
			udp.shutdown();
		}
	}
}
