package com.syrorio.shelp.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;

import java.net.ServerSocket;

import org.junit.Test;

/**
 * The listening end of a direct connection: the technician's TechClient.getDirectRAClient listens on the first
 * port of its range that it can use.
 */
public class P2PSockTest {

	@Test
	public void listenOnPassesOverAPortAnotherProgramHolds() throws Exception {
		try (ServerSocket other = new ServerSocket(0)) {
			int busy = other.getLocalPort();
			P2PSock p2p = new P2PSock();
			int port = p2p.listenOn(busy, busy + 20);
			assertNotEquals("the port it listens on", busy, port);
			assertEquals(port, p2p.ssock.getLocalPort());
			p2p.ssock.close();
		}
	}
}
