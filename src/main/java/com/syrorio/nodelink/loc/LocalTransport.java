/*
 * Delivers packets between nodes in the same JVM by calling the target node's processPacket
 * directly. A static map guarded by LOCK ties endpoint keys to nodes. ensureAcceptingOn registers
 * the receiving node, and a sender with no endpoint registers itself under a fresh key on its
 * first send. Each target is introduced to the sender through setRemoteNodeAddress once per
 * transport.
 */
package com.syrorio.nodelink.loc;

import com.syrorio.nodelink.Endpoint;
import com.syrorio.nodelink.Node;
import com.syrorio.nodelink.Transport;

import java.util.HashMap;

public class LocalTransport implements Transport {

	static Object LOCK = new Object();
	/**
	 * Shared by every transport: maps an endpoint key to the Node that accepted on it.
	 */
	static HashMap map = new HashMap();
	/**
	 * UIDs of targets already given this sender's address, kept per transport instance.
	 */
	HashMap seen = new HashMap();
	
	public String getHumanReadableTransportIdentifierFor(Node target)
			throws Exception {
		return "local";
	}

	public LocalTransport(Node selfnode) {
		mynode = selfnode;
	}
	
	public void ensureAcceptingOn(Endpoint ee) throws Exception {
		synchronized(LOCK) {
			LocalEndpoint le = (LocalEndpoint)ee;
			map.put(le.getKey(), mynode);
			le.setIsServerEndpoint(true);
			myEP = le;
		}
	}

	public void sendPacketTo (Node target, Endpoint ep, byte[] data, boolean rarelyVerifyLiveness) throws Exception {
		sendPacketTo(mynode, target, ep, data, rarelyVerifyLiveness);
	}
		
	public void sendPacketTo (Node sentFrom, Node target, Endpoint ep, byte[] data, boolean rarelyVerifyLiveness) throws Exception {
		LocalEndpoint le = (LocalEndpoint)ep;
		// a sender without its own endpoint is registered under a fresh key so replies can find it
		if (myEP == null) {
			myEP = new LocalEndpoint();
			synchronized(LOCK) {
				map.put(myEP.getKey(), sentFrom);
			}
		}
		Node real;
		synchronized(LOCK) {
			// If no node called ensureAcceptingOn with this key, real is null and the getUID call
			// below throws NullPointerException.
			real = (Node)map.get(le.getKey());
		}
		
		// The seen check runs only when the target differs from the previous send, so repeated
		// sends to one node go straight to delivery.
		if (lastnode != real) {
			if (!seen.containsKey(real.getUID())) {
				real.setRemoteNodeAddress(sentFrom, myEP, this);
				seen.put(real.getUID(), real.getUID());
			}
			lastnode = real;
		}
		// Delivery is synchronous: the target handles the data on the caller's thread, tagged with
		// this sender's endpoint key.
		lastnode.processPacket(data, myEP.getKey());
		
	}

	public void cleanupAllConnectionsTo(Node target) throws Exception {
	}

	public void cleanupAllConnections() throws Exception {
	}

	public void dropAllPackets() {
	}

	public void stopDroppingAllPackets() {
	}

	public void setMyNode(Node node, Endpoint ep) {
	}
	Node lastnode = null;
	Node mynode;
	LocalEndpoint myEP = null;
	
	public void swapTargetsWith(Node myTarget, Transport fromTransport,
			Endpoint fromEndpoint, Node fromTarget) {
	}

	public void forwardAllPacketsTo(Transport transport,
			Node target, Endpoint ep) throws Exception {
		// In-process links cannot forward, so callers always get an exception here.
		throw new Exception("not supported");
	}

	public boolean isProxiedConnection(Endpoint ep) {
		return false;
	}

	public void copyTransportData(Node currentTarget, Node newTarget,
			Endpoint myEp) {
	}
}
