/*
 * Runs admin requests for servers that need the legacy protocol. Each request is written through
 * BCUtilMessenger on the link's raw output stream and flushed. Any reply is read straight off the
 * raw input stream as bare values rather than as a message, so no status type is checked.
 */
package com.syrorio.shelp.proxy.adminclient;

import bcutil.BCUtil;

import com.syrorio.nodelink.NodeLink;
import com.syrorio.shelp.common.PC;
import com.syrorio.shelp.tech.admin.enterprise.PeerConfig;
import com.syrorio.shelp.util.BCUtilMessenger;

import java.io.IOException;

import valriza.message.Message;
import utils.stream.StreamUtils;

public class AdminClientHandlerLegacy implements AdminClientHandlerInterface, PC {

	private final BCUtil bcu;
	private final NodeLink sock;

	public AdminClientHandlerLegacy(NodeLink sock, BCUtil bcu) {
		this.sock = sock;
		this.bcu = bcu;
	}

	@Override
	public byte[] getServerKeysDat() throws IOException {
		Message m = new Message(5008000);
		BCUtilMessenger.writeMsg(bcu, sock.getOutputStream(), m);
		sock.getOutputStream().flush();
		return StreamUtils.readNBytes(sock.getInputStream(), 10000000);
	}

	/**
	 * Always returns null, so callers must handle null when talking to a legacy server.
	 */
	@Override
	public String getBigPipeAuthToken(String clientHostname) throws IOException {
		// Legacy feature disabled
		return null;
	}

	@Override
	public String getServerPeerName() throws IOException {
		Message m = new Message(5007000);
		BCUtilMessenger.writeMsg(bcu, sock.getOutputStream(), m);
		sock.getOutputStream().flush();
		return StreamUtils.readStringUTF8(sock.getInputStream());
	}

	@Override
	public void setUpPeer(PeerConfig config) throws IOException {
		Message m = new Message(5003000);
		m.append(config.toMessage());
		BCUtilMessenger.writeMsg(bcu, sock.getOutputStream(), m);
		sock.getOutputStream().flush();
		// The int reply is read only to consume it from the stream.
		StreamUtils.readInt(sock.getInputStream());
	}

	@Override
	public void reloadPeers() throws IOException {
		// No reply is read after a reload request.
		Message m = new Message(5005000);
		BCUtilMessenger.writeMsg(bcu, sock.getOutputStream(), m);
		sock.getOutputStream().flush();
	}

	@Override
	public void shutdown() {
		try {
			Message m = new Message(5001000);
			BCUtilMessenger.writeMsg(bcu, sock.getOutputStream(), m);
			sock.getOutputStream().flush();
		} catch (Exception e) {
		}
		try {
			Thread.sleep(5000);
		} catch (Exception e) {
		}

		sock.stop("AdminClient shut down as requested");
	}
}
