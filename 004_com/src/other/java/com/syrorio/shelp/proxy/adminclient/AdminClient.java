/*
 * Opens an admin session to a remote server over a NodeLink connection and sends it admin commands
 * as BCUtil-wrapped messages. The constructor must run its steps in order: exchange a long magic
 * value, perform the BCUtil handshake, then send the login message and read an int status and the
 * server version. Every later method writes one message through BCUtilMessenger with the same
 * BCUtil instance and flushes. Some methods then read a single reply straight off the raw input
 * stream, so calls on one instance must not interleave. The link status callbacks do nothing.
 */
package com.syrorio.shelp.proxy.adminclient;

import bcutil.BCUtil;

import com.syrorio.BuildDateUtil;
import com.syrorio.nodelink.NodeLink;
import com.syrorio.nodelink.NodeLinkStatusListener;
import com.syrorio.shelp.common.PC;
import com.syrorio.shelp.tech.admin.enterprise.PeerConfig;
import com.syrorio.shelp.util.BCUtilMessenger;
import com.syrorio.shelp.util.SHelpNodelinkConnector;

import java.io.IOException;
import java.io.InputStream;

import utils.message.Message;
import utils.stream.StreamUtils;

public class AdminClient implements NodeLinkStatusListener, PC {
	
	public static int ADMIN_CLIENT_PROTOCOL_VERSION = 1;
	
	NodeLink sock;
	BCUtil bcu;
	int serverVersion;
	
	/**
	 * A failed magic exchange throws IOException and a login status other than 1 throws a plain
	 * Exception. In both cases the link is stopped first, so a failed constructor leaves no open
	 * connection.
	 */
	public AdminClient(String hostname, int port, String adminPass) throws Exception {
		sock = SHelpNodelinkConnector.getConnection(hostname, port, this);
		
		// peer admin handshake extra
		StreamUtils.writeLong(sock.getOutputStream(), BuildDateUtil.getAdminClientMagicBuildDate());
		sock.getOutputStream().flush();
		
		InputStream in = sock.getInputStream();
		
		// A read failure and a value mismatch both end in the same IOException, so a server that
		// closes the link is reported the same way as one that sends a different value.
		try {
			long remoteMagic = StreamUtils.readLong(in);
			if (BuildDateUtil.getAdminClientMagicBuildDate() != remoteMagic) {
				System.out.println(BuildDateUtil.getAdminClientMagicBuildDate() + " != " + remoteMagic);
				throw new Exception();
			}
		} catch (Exception e) {
			sock.stop("Server does not support Peer Admin services, may be too old");
			throw new IOException("Server does not support Peer Admin services, may be too old");
		}
		
		// handshake
		bcu = new BCUtil();
		bcu.setValidHashRequired(false);
		bcu.handshake(sock.getInputStream(), sock.getOutputStream(), true, null);
		System.out.println("[AdminClient] Handshake done");
		
		// login
		Message login = new Message(5002000);
		login.append(adminPass);
		
		BCUtilMessenger.writeMsg(bcu, sock.getOutputStream(), login);
		sock.getOutputStream().flush();
		
		// The login reply is read raw from the stream, not through BCUtilMessenger; only 1 counts
		// as success.
		int success = StreamUtils.readInt(sock.getInputStream());
		if (success != 1) {
			sock.stop("AdminClient login failed");
			throw new Exception("AdminClient login failed");
		}
		serverVersion = StreamUtils.readInt(sock.getInputStream());
	}
	
	/**
	 * Works only after the constructor has completed, because the handshake there is what sets
	 * bcu.
	 */
	public String getPubkeyHashFromConnect() {
		return bcu.getSavedPublicKeyAuthHash();
	}
	
	public byte[] getServerKeysDat() throws IOException {
		Message m = new Message(5008000);
		BCUtilMessenger.writeMsg(bcu, sock.getOutputStream(), m);
		sock.getOutputStream().flush();
		
		return StreamUtils.readNBytes(sock.getInputStream(), 10000000);
	}
	
	public String getServerPeerName() throws IOException {
		Message m = new Message(5007000);
		BCUtilMessenger.writeMsg(bcu, sock.getOutputStream(), m);
		sock.getOutputStream().flush();
		
		String response = StreamUtils.readStringUTF8(sock.getInputStream());
		return response;
	}
	
	public void setUpPeer(PeerConfig config) throws IOException {
		Message m = new Message(5003000);
		m.append(config.toMessage());
		
		BCUtilMessenger.writeMsg(bcu, sock.getOutputStream(), m);
		sock.getOutputStream().flush();
		
		// response: an int, read and discarded
		StreamUtils.readInt(sock.getInputStream());
	}
	
	/**
	 * No reply is read here, unlike setUpPeer and the getters.
	 */
	public void reloadPeers() throws IOException {
		Message m = new Message(5005000);
		BCUtilMessenger.writeMsg(bcu, sock.getOutputStream(), m);
		sock.getOutputStream().flush();
	}
	
	/**
	 * Write errors are swallowed so the link is always stopped. The five-second pause before the
	 * stop lets the flushed message go out first.
	 */
	public void shutdown() {
		try {
			Message m = new Message(5001000);
			BCUtilMessenger.writeMsg(bcu, sock.getOutputStream(), m);
			sock.getOutputStream().flush();
		}catch(Exception e) {}
		
		try {Thread.sleep(5000);}catch(Exception e) {}
		sock.stop("AdminClient shut down as requested");
	}

	@Override
	public void linkDead(NodeLink link, String reason) {}
	@Override
	public void linkDown(NodeLink link, Throwable error) {}
	@Override
	public void linkOK(NodeLink link) {}
}
