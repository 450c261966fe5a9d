package com.syrorio.nodelink.tcp;

import static org.junit.Assert.*;

import java.io.IOException;
import java.util.concurrent.atomic.AtomicReference;

import org.junit.Test;

import com.syrorio.nodelink.Node;
import com.syrorio.nodelink.utils.SocketRestrictor;

/**
 * A transport whose endpoint has had too many failed socket creations.
 */
public class TcpTransportTest {

	@Test
	public void delayAfterTooManySocketsLeavesOtherTargetsFreeAndFailsTheSend() throws Exception {
		TcpTransport transport = new TcpTransport(new Node(), 1000);
		TcpEndpoint ep = new TcpEndpoint("127.0.0.1", 19301);
		ep.sres = new SocketRestrictor() {
			public boolean requestCreateOrQuit(String source) {
				return true;
			}
		};
		AtomicReference<Throwable> thrown = new AtomicReference<Throwable>();
		Thread sender = new Thread(() -> {
			try {
				transport.sendPacketTo(new Node(), ep, new byte[] { 1, 2, 3 }, false);
			} catch (Throwable x) {
				thrown.set(x);
			}
		});
		sender.start();
		long until = System.currentTimeMillis() + 10000;
		while (sender.getState() != Thread.State.TIMED_WAITING && System.currentTimeMillis() < until) {
			Thread.sleep(20);
		}
		Thread other = new Thread(() -> {
			try {
				transport.cleanupAllConnectionsTo(new Node());
			} catch (Exception x) {
			}
		});
		other.start();
		other.join(5000);
		boolean otherStalled = other.isAlive();
		sender.interrupt();
		sender.join(5000);
		other.join(5000);
		assertFalse("work for another target waits out the delay", otherStalled);
		assertTrue("the send reports that the packet was not sent", thrown.get() instanceof IOException);
	}
}
