package com.syrorio.shelp.util;

import bcutil.BCUtil;

import com.syrorio.BuildDateUtil;
import com.syrorio.nodelink.Node;
import com.syrorio.nodelink.NodeLink;
import com.syrorio.nodelink.NodeLinkConversation;
import utils.stream.StreamUtils;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * Opens the first connection on a background thread at construction. finishPatch joins that thread
 * and rethrows any failure it recorded.
 */
public class SHelpNodelinkPatcher implements Runnable {

	String host;
	int port;
	Thread th;
	NodeLink nonudp;
	Exception x;

	private SHelpNodelinkPatcher(String host, int port) {
		this.host = host;
		this.port = port;
		th = new Thread(this);
		th.start();
	}

	public static SHelpNodelinkPatcher establishConnection(String host, int port) {
		return new SHelpNodelinkPatcher(host, port);
	}

	@Override
	public void run() {
		try {
			nonudp = SHelpNodelinkConnector.getSpecificConnection(-1, host, port, null);
			OutputStream out = nonudp.getOutputStream();
			// Both sides send the patch build value. A mismatch or a failed read becomes an
			// IOException, and the link is then stopped.
			StreamUtils.writeLong(out, BuildDateUtil.getPatchMagicBuildDate());
			out.flush();
			InputStream in = nonudp.getInputStream();
			try {
				if (BuildDateUtil.getPatchMagicBuildDate() != StreamUtils.readLong(in)) {
					throw new Exception();
				}
			} catch (Exception e) {
				throw new IOException("Server does not appear to be a QuaneVik server or is an incompatible version");
			}
		} catch (Exception x) {
			try {
				nonudp.stop("initial shell NL closed by patcher due to some failure " + x);
			} catch (Exception e) {
			}
			this.x = x;
		}
	}

	/**
	 * Wire order is patchID, fwdID, a conversation or session key, associate UID, then the base
	 * flag. It then waits up to 40 s for the server's notice on a conversation held open for 50 s.
	 */
	public static void issuePatchRequestAndWait(NodeLink nonudp, long patchID, int fwdID, NodeLink directSocket, Node associate, boolean isBasePatch)
			throws Exception {
		OutputStream serverOut = nonudp.getOutputStream();
		NodeLinkConversation notifyC = new NodeLinkConversation(fwdID);
		nonudp.getMyNode().setConversationOpen(notifyC, System.currentTimeMillis() + 50000);

		StreamUtils.writeLong(serverOut, patchID);
		StreamUtils.writeInt(serverOut, fwdID);

		if (directSocket != null) {
			StreamUtils.writeInt(serverOut, directSocket.getConversation());
		} else {
			StreamUtils.writeInt(serverOut, NodeLink.peekNextSessionKey());
		}
		StreamUtils.writeStringUTF8(serverOut, associate.getUID());
		StreamUtils.writeBoolean(serverOut, isBasePatch);
		serverOut.flush();

		System.out.println("[NL Patch] Waiting for patch setup notification from server (" + fwdID + ")");
		byte[] dat = nonudp.getMyNode().nextPacketFromSpecific(notifyC, 40000);
		System.out.println("[NL Patch] Patch " + fwdID + " is ready (" + dat.length + " = 123?)");
	}

	public NodeLink finishPatch(boolean server, int patchID, NodeLink directSocket, InputStream syncIn, OutputStream syncOut, Node associate,
			boolean isBasePatch) throws Exception {
		return finishPatch(server, patchID, directSocket, null, syncIn, syncOut, associate, isBasePatch);
	}

	public NodeLink finishPatch(boolean server, int patchID, NodeLink directSocket, GenericSync gsync, Node associate, boolean isBasePatch)
			throws Exception {
		return finishPatch(server, patchID, directSocket, gsync, null, null, associate, isBasePatch);
	}

	private NodeLink finishPatch(boolean server, int patchID, NodeLink directSocket, GenericSync gsync, InputStream syncIn, OutputStream syncOut,
			Node associate, boolean isBasePatch) throws Exception {

		th.join();
		if (x != null) {
			throw x;
		}

		// A fresh random forwarding ID is used for each patch.
		int fwdID = BCUtil.getSecureRandom().nextInt();

		issuePatchRequestAndWait(nonudp, patchID, fwdID, directSocket, associate, isBasePatch);

		if (directSocket == null) {
			System.out.println("[NL Patch] Establishing a direct socket from new");
			// The nodes are read before the initial link is stopped, then reused to build the
			// replacement link through fwdID.
			Node myhome = nonudp.getMyNode();
			Node mytarget = nonudp.getTargetNode();
			System.out.println("[NL Patch] Killing new socket");
			try {
				nonudp.clearNodeAndStop("direct shell NL closed after patch");
			} catch (Throwable e) {

			}

			System.out.println("[NL Patch] Using fwd ID " + fwdID);
			myhome.useForwardingID(fwdID);
			// Both sides must sync before reconnecting. The stream form writes true and blocks
			// until the peer answers.
			if (gsync != null) {
				gsync.syncWithRemoteNow();
			} else {
				StreamUtils.writeBoolean(syncOut, true);
				syncOut.flush(); // required
				StreamUtils.readBoolean(syncIn); // wait for sync to finish
			}
			System.out.println("[NL Patch] Trying to establish new socket from " + myhome + " to " + mytarget + " using fwd ID");

			// The server side waits for an incoming link. The client side connects to the target
			// node.
			if (server) {
				directSocket = new NodeLink(myhome, 40000, NodeLink.DEFAULT_RECONNECT_TIMEOUT, false, false);
			} else {
				directSocket = new NodeLink(myhome, mytarget, 40000, NodeLink.DEFAULT_RECONNECT_TIMEOUT, false, false, true);
			}
			directSocket.getStats().type = nonudp.getStats().type;
		}

		return directSocket;
	}

}
