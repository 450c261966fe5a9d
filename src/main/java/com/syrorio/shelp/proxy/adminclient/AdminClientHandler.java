package com.syrorio.shelp.proxy.adminclient;

import com.syrorio.nodelink.NodeLink;
import com.syrorio.shelp.common.PC;
import com.syrorio.shelp.tech.admin.enterprise.PeerConfig;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

import valriza.message.Message;
import utils.message.MessageUtils;

/**
 * Runs admin requests for the current protocol as one message out and one message back, over the
 * streams handed in by AdminClient. Each request method builds a message of its own type, passes
 * it to transact and reads its result fields from the reply. Only shutdown sends without waiting
 * for a reply, and it then stops the link.
 */
public class AdminClientHandler implements AdminClientHandlerInterface, PC {

	private final InputStream in;
	private final OutputStream out;
	private final NodeLink sock;

	public AdminClientHandler(NodeLink sock, InputStream in, OutputStream out) {
		this.sock = sock;
		this.in = in;
		this.out = out;
	}

	/**
	 * A reply whose type is not 1 becomes an IOException naming the request type. Each reply is
	 * taken as the answer to the message just written, so only one request may be pending at a
	 * time.
	 */
	private Message transact(Message m) throws IOException {
		MessageUtils.writeMessage(out, m);
		Message ret = MessageUtils.readMessage(in);
		if (ret.getType() != 1) {
			throw new IOException("Error received from AdminSubServer when performing " + m.getType());
		}
		return ret;
	}

	@Override
	public byte[] getServerKeysDat() throws IOException {
		Message m = new Message(5008000);
		Message ret = transact(m);
		return ret.getNextByteArray();
	}

	@Override
	public String getBigPipeAuthToken(String clientHostname) throws IOException {
		Message m = new Message(5009000);
		m.append(clientHostname);
		Message ret = transact(m);
		return ret.getNextString();
	}

	@Override
	public String getServerPeerName() throws IOException {
		Message m = new Message(5007000);
		Message ret = transact(m);
		return ret.getNextString();
	}

	@Override
	public void setUpPeer(PeerConfig config) throws IOException {
		Message m = new Message(5003000);
		m.append(config.toMessage());
		transact(m);
	}

	@Override
	public void reloadPeers() throws IOException {
		Message m = new Message(5005000);
		transact(m);
	}

	@Override
	public void shutdown() {
		// Send errors are swallowed, and the 5000 ms pause always runs before the link is stopped,
		// so shutdown never throws.
		try {
			Message m = new Message(5001000);
			MessageUtils.writeMessage(out, m);
		} catch (Exception e) {
		}
		try {
			Thread.sleep(5000);
		} catch (Exception e) {
		}

		sock.stop("AdminClient shut down as requested");
	}
}
