package com.syrorio.shelp.util;

import java.io.InputStream;
import java.io.OutputStream;

import com.syrorio.nodelink.Node;
import com.syrorio.nodelink.NodeLink;

/**
 * Switches a session to UDP, directly between the two machines or through the server, agreeing
 * the switch with the other end over the session's streams. The technician side of this
 * agreement is not part of this program, so no UDP link is made: each call answers null, which
 * callers take as "stay on the current link".
 */
public class SHelpUdpNlNatHpMk2 {

	public static NodeLink establishDirectUDP(Node node, String host, int port, InputStream in, OutputStream out, boolean allowPortScan) {
		System.out.println("[UdpNlNatHp] Direct UDP to " + host + ":" + port + " is not available, staying on the current link");
		return null;
	}

	public static NodeLink establishProxiedUDP(Node node, String host, int port, InputStream in, OutputStream out) {
		System.out.println("[UdpNlNatHp] Proxied UDP via " + host + ":" + port + " is not available, staying on the current link");
		return null;
	}
}
