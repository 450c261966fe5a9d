package com.syrorio.nodelink;

import static org.junit.Assert.*;

import java.net.ServerSocket;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import org.junit.Test;

import com.syrorio.nodelink.tcp.TcpEndpoint;
import com.syrorio.nodelink.utils.DataUtils;

import utils.message.MessageUtils;
import valriza.message.Message;

/**
 * A link opened by one end over TCP on 127.0.0.1 carries Messages both ways and its end is seen by the other side.
 */
public class NodeLinkTest {

	static void send(NodeLink nl, Message m) throws Exception {
		DataUtils.writeBytes(nl.getOutputStream(), MessageUtils.messageToBytes(m));
		nl.getOutputStream().flush();
	}

	static Message read(NodeLink nl) throws Exception {
		return MessageUtils.bytesToMessage(DataUtils.readNBytes(nl.getInputStream(), 10000000));
	}

	@Test
	public void linkCarriesMessagesBothWays() throws Exception {
		int port;
		try (ServerSocket s = new ServerSocket(0)) {
			port = s.getLocalPort();
		}
		Node server = new Node();
		TcpEndpoint listen = new TcpEndpoint("127.0.0.1", port);
		listen.setBindIp("127.0.0.1");
		server.acceptIncomingOn(listen);
		LinkedBlockingQueue<NodeLink> accepted = new LinkedBlockingQueue<NodeLink>();
		new NodeLinkFactoryServer(server, nl -> accepted.offer(nl), NodeLink.DEFAULT_RECONNECT_TIMEOUT);

		Node me = new Node();
		Node them = new Node();
		me.setRemoteNodeAddress(them, new TcpEndpoint("127.0.0.1", port));
		NodeLink client = new NodeLink(me, them);
		NodeLink srv = accepted.poll(15, TimeUnit.SECONDS);
		assertNotNull("server accepted the link", srv);

		Message m = new Message(4711);
		m.append("hello from client");
		send(client, m);
		Message r = read(srv);
		assertEquals(4711, r.getType());
		assertEquals("hello from client", r.getNextString());

		Message reply = new Message(4712);
		reply.append(42);
		send(srv, reply);
		assertEquals(42, read(client).getNextInt());

		client.stop("test done");
		long until = System.currentTimeMillis() + 10000;
		while (srv.isAlive() && System.currentTimeMillis() < until) {
			Thread.sleep(100);
		}
		assertFalse("server side sees the link end", srv.isAlive());
	}
}
