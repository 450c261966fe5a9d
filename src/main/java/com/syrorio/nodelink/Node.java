package com.syrorio.nodelink;

import com.syrorio.nodelink.utils.ByteArrayUtils;
import com.syrorio.nodelink.utils.DataUtils;
import com.syrorio.nodelink.utils.SafeClock;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedList;

/**
 * One end of nodelink traffic, named by a unique id (UID). It sends packets on numbered
 * conversations to other nodes, each over the transport and endpoint set for that node (a node
 * it has no address for goes by the address set last), and queues the packets its transports
 * hand in per open conversation, for nextPacketFromSpecific. A packet is the sender's forwarding
 * id (int), the conversation (int), a short of flags (no data: 0x8000, the rest the count of
 * out-of-band items), each item as a name and a byte array, then the data.
 */
public class Node {

	public static class NodeAddress {
		public Endpoint e;
		public Transport t;

		NodeAddress(Endpoint e, Transport t) {
			this.e = e;
			this.t = t;
		}
	}

	private static class Packet {
		byte[] data;
		String[] oobNames;
		byte[][] oobDatas;
	}

	private static class Conversation {
		final NodeLinkConversation conv;
		final LinkedList<Packet> packets = new LinkedList<Packet>();
		long openUntil = Long.MAX_VALUE;
		boolean implicit = false;
		boolean closed = false;

		Conversation(NodeLinkConversation conv) {
			this.conv = conv;
		}
	}

	private static class Forward {
		Transport t;
		Node target;
		Endpoint ep;
		volatile long last = SafeClock.currentTimeMillis();
	}

	private static final SecureRandom RANDOM = new SecureRandom();
	private static final int NO_DATA = 0x8000;
	private static final int MAX_QUEUED = 10000;

	private final String uid;
	private final Object LOCK = new Object();
	private final HashMap<String, NodeAddress> addresses = new HashMap<String, NodeAddress>();
	private NodeAddress lastAddress;
	private final ArrayList<Transport> transports = new ArrayList<Transport>();
	private final HashMap<Integer, Conversation> conversations = new HashMap<Integer, Conversation>();
	private final HashMap<Integer, Long> orphansTold = new HashMap<Integer, Long>();
	private final HashMap<Integer, Forward> forwards = new HashMap<Integer, Forward>();
	private final HashMap<String, Long> singles = new HashMap<String, Long>();
	private volatile OrphanPacketListener orphans;
	private boolean singleUse = false;
	private boolean noRetry = false;
	private volatile int forwardingID = 0;
	private volatile long lastPacket = 0;
	private volatile long lastContactable = 0;

	public Node() {
		this("N" + Long.toString(RANDOM.nextLong() & Long.MAX_VALUE, 36));
	}

	public Node(String uid) {
		this.uid = uid;
	}

	public String getUID() {
		return uid;
	}

	@Override
	public String toString() {
		return uid;
	}

	@Override
	public boolean equals(Object o) {
		return o instanceof Node && ((Node) o).uid.equals(uid);
	}

	@Override
	public int hashCode() {
		return uid.hashCode();
	}

	public void setSingleUse(boolean b) {
		singleUse = b;
	}

	public boolean isSingleUse() {
		return singleUse;
	}

	/**
	 * When set, a send that fails is not tried again.
	 */
	public void setNoRetryOnBrokenTransport(boolean b) {
		noRetry = b;
	}

	public void setOrphanPacketListener(OrphanPacketListener l) {
		orphans = l;
	}

	/**
	 * The machine behind this node was heard from (by other means than its links).
	 */
	public void machineIsContactable() {
		lastContactable = SafeClock.currentTimeMillis();
	}

	/**
	 * Packets this node sends carry fwdID, so a node that forwards that id passes them on.
	 */
	public void useForwardingID(int fwdID) {
		forwardingID = fwdID;
	}

	//####################
	//ADDRESSES AND TRANSPORTS
	//####################

	public Transport acceptIncomingOn(Endpoint ep) throws Exception {
		Transport t = ep.newTransport(this);
		t.ensureAcceptingOn(ep);
		synchronized (LOCK) {
			transports.add(t);
		}
		return t;
	}

	public void setRemoteNodeAddress(Node remote, Endpoint ep) {
		synchronized (LOCK) {
			NodeAddress a = addresses.get(remote.getUID());
			if (a != null && a.e == ep) {
				lastAddress = a;
				return;
			}
		}
		setRemoteNodeAddress(remote, ep, ep.newTransport(this));
	}

	public void setRemoteNodeAddress(Node remote, Endpoint ep, Transport t) {
		synchronized (LOCK) {
			NodeAddress a = new NodeAddress(ep, t);
			addresses.put(remote.getUID(), a);
			lastAddress = a;
			if (!transports.contains(t)) {
				transports.add(t);
			}
		}
	}

	/**
	 * The address used for target (the one set last when target has none), or null.
	 */
	public NodeAddress getEndpoint(Node target) {
		synchronized (LOCK) {
			NodeAddress a = addresses.get(target.getUID());
			return a != null ? a : lastAddress;
		}
	}

	public Endpoint getEndpointForNode(Node target) {
		NodeAddress a = getEndpoint(target);
		return a == null ? null : a.e;
	}

	public Transport getTransportForNode(Node target) {
		NodeAddress a = getEndpoint(target);
		return a == null ? null : a.t;
	}

	/**
	 * Makes this node reach target over the transport that copyhome uses for copytarget (which
	 * then hands its incoming packets to this node), sending with fwdID when it is not 0.
	 */
	public void swapTransportForNode(Node target, Node copyhome, Node copytarget, int fwdID) throws Exception {
		NodeAddress shell = copyhome.getEndpoint(copytarget);
		if (shell == null) {
			throw new IOException("No transport from " + copyhome + " to " + copytarget);
		}
		NodeAddress mine = getEndpoint(target);
		if (mine != null && mine.t != shell.t && mine.t.getClass() == shell.t.getClass()) {
			mine.t.swapTargetsWith(target, shell.t, shell.e, copytarget);
		}
		shell.t.copyTransportData(copytarget, target, shell.e);
		shell.t.setMyNode(this, shell.e);
		if (fwdID != 0) {
			useForwardingID(fwdID);
		}
		setRemoteNodeAddress(target, shell.e, shell.t);
	}

	public void shutdownTransports() {
		ArrayList<Transport> copy;
		synchronized (LOCK) {
			copy = new ArrayList<Transport>(transports);
		}
		for (Transport t : copy) {
			try {
				t.cleanupAllConnections();
			} catch (Exception x) {
				x.printStackTrace();
			}
		}
	}

	//####################
	//FORWARDING
	//####################

	/**
	 * Packets that arrive here sent with fwdID go on unchanged, over t, to target at ep.
	 */
	public void forwardPacketsTo(int fwdID, Transport t, Node from, Node target, Endpoint ep) {
		Forward f = new Forward();
		f.t = t;
		f.target = target;
		f.ep = ep;
		synchronized (forwards) {
			forwards.put(fwdID, f);
		}
	}

	/**
	 * True when fwdID is not forwarded, or nothing went through it for the reconnect timeout.
	 */
	public boolean isForwardFinished(int fwdID) {
		Forward f;
		synchronized (forwards) {
			f = forwards.get(fwdID);
		}
		return f == null || SafeClock.currentTimeMillis() - f.last > NodeLink.DEFAULT_RECONNECT_TIMEOUT;
	}

	/**
	 * Stops forwarding fwdID (the connection forwarded to stays).
	 */
	public void cancelForwarding(int fwdID) {
		synchronized (forwards) {
			forwards.remove(fwdID);
		}
	}

	/**
	 * Ends the forward and closes the connection it forwarded to.
	 */
	public void stopForwarding(int fwdID) {
		Forward f;
		synchronized (forwards) {
			f = forwards.remove(fwdID);
		}
		if (f != null) {
			try {
				f.t.cleanupAllConnectionsTo(f.target);
			} catch (Exception x) {
				x.printStackTrace();
			}
		}
	}

	//####################
	//CONVERSATIONS
	//####################

	public void setConversationOpen(NodeLinkConversation c) {
		setConversationOpen(c, Long.MAX_VALUE);
	}

	/**
	 * Opens c (or keeps it open) until the given time (System.currentTimeMillis()).
	 */
	public void setConversationOpen(NodeLinkConversation c, long openUntil) {
		synchronized (LOCK) {
			Conversation q = getConversation(c.key);
			if (q == null) {
				q = new Conversation(c);
				conversations.put(c.key, q);
			}
			q.openUntil = openUntil;
			q.implicit = false;
		}
	}

	public void keepConversationOpenForever(NodeLinkConversation c) {
		setConversationOpen(c, Long.MAX_VALUE);
	}

	public void setConversationClosed(NodeLinkConversation c) {
		Conversation q;
		synchronized (LOCK) {
			q = conversations.remove(c.key);
		}
		if (q != null) {
			synchronized (q) {
				q.closed = true;
				q.notifyAll();
			}
		}
	}

	// call holding LOCK; an expired conversation is closed here
	private Conversation getConversation(int key) {
		Conversation q = conversations.get(key);
		if (q != null && System.currentTimeMillis() > q.openUntil) {
			conversations.remove(key);
			synchronized (q) {
				q.closed = true;
				q.notifyAll();
			}
			return null;
		}
		return q;
	}

	public byte[] nextPacketFromSpecific(NodeLinkConversation c) {
		return nextPacketFromSpecific(c, 0L, null);
	}

	public byte[] nextPacketFromSpecific(NodeLinkConversation c, long timeout) {
		return nextPacketFromSpecific(c, timeout, null);
	}

	/**
	 * The data of the next packet on c, waiting at most timeout ms (0: no limit); null when none
	 * came, the conversation closed or the thread was interrupted. Out-of-band items go to l.
	 * A conversation that is not open is opened while waiting.
	 */
	public byte[] nextPacketFromSpecific(NodeLinkConversation c, long timeout, NodeOutOfBandListener l) {
		Conversation q;
		synchronized (LOCK) {
			q = getConversation(c.key);
			if (q == null) {
				q = new Conversation(c);
				q.implicit = true;
				conversations.put(c.key, q);
			}
		}
		long quit = timeout > 0 ? SafeClock.currentTimeMillis() + timeout : Long.MAX_VALUE;
		try {
			while (true) {
				Packet p;
				synchronized (q) {
					while (q.packets.isEmpty() && !q.closed) {
						long wait = quit - SafeClock.currentTimeMillis();
						long open = q.openUntil - System.currentTimeMillis();
						if (wait <= 0 || open < 0) {
							return null;
						}
						q.wait(Math.min(Math.min(wait, open + 1), 60000L));
					}
					if (q.packets.isEmpty()) {
						return null;
					}
					p = q.packets.removeFirst();
				}
				if (p.oobNames != null && l != null) {
					for (int i = 0; i < p.oobNames.length; i++) {
						l.outOfBandData(p.oobNames[i], p.oobDatas[i]);
					}
				}
				if (p.data != null) {
					return p.data;
				}
			}
		} catch (InterruptedException x) {
			return null;
		} finally {
			synchronized (LOCK) {
				if (q.implicit && conversations.get(c.key) == q && q.packets.isEmpty()) {
					conversations.remove(c.key);
				}
			}
		}
	}

	/**
	 * As nextPacketFromSpecific, but a packet equal to one this call gave out in the last
	 * repeatMs (a request sent again) is skipped.
	 */
	public byte[] nextSinglePacketFromSpecific(NodeLinkConversation c, long timeout, long repeatMs, NodeOutOfBandListener l) {
		long quit = SafeClock.currentTimeMillis() + timeout;
		while (true) {
			long left = quit - SafeClock.currentTimeMillis();
			if (timeout > 0 && left <= 0) {
				return null;
			}
			byte[] p = nextPacketFromSpecific(c, timeout > 0 ? left : 0L, l);
			if (p == null) {
				return null;
			}
			String key = c.key + ":" + new String(p, StandardCharsets.ISO_8859_1);
			long now = SafeClock.currentTimeMillis();
			synchronized (singles) {
				singles.values().removeIf(until -> until < now);
				if (singles.containsKey(key)) {
					continue;
				}
				singles.put(key, now + repeatMs);
			}
			return p;
		}
	}

	/**
	 * Waits until no packet has come in for quietMs (on conv, or on any conversation when conv
	 * is null), at most maxWaitMs.
	 */
	public void waitUntilNoPacketsFor(long quietMs, NodeLinkConversation conv, long maxWaitMs) throws InterruptedException {
		long quit = SafeClock.currentTimeMillis() + maxWaitMs;
		while (SafeClock.currentTimeMillis() < quit) {
			long last = conv == null ? lastPacket : QuietManager.get().lastSeen(conv);
			if (SafeClock.currentTimeMillis() - last >= quietMs) {
				return;
			}
			Thread.sleep(50L);
		}
	}

	//####################
	//SENDING AND RECEIVING
	//####################

	public void sendToSpecific(byte[] data, Node target, NodeLinkConversation c, long timeout) throws Exception {
		sendToSpecific(data, target, c, timeout, null, null, null, false);
	}

	public void sendToSpecific(byte[] data, Node target, NodeLinkConversation c, long timeout, boolean rarelyVerifyLiveness)
			throws Exception {
		sendToSpecific(data, target, c, timeout, null, null, null, rarelyVerifyLiveness);
	}

	public void sendToSpecific(byte[] data, Node target, NodeLinkConversation c, long timeout, TransportStatusListener tsl,
			String[] oobNames, byte[][] oobDatas) throws Exception {
		sendToSpecific(data, target, c, timeout, tsl, oobNames, oobDatas, false);
	}

	/**
	 * Sends data (null for out-of-band items only) to target on c, trying again for up to
	 * timeout ms (once when timeout is 0 or retries are off) while the transport fails; tsl hears
	 * of each success or failure.
	 */
	public void sendToSpecific(byte[] data, Node target, NodeLinkConversation c, long timeout, TransportStatusListener tsl,
			String[] oobNames, byte[][] oobDatas, boolean rarelyVerifyLiveness) throws Exception {
		byte[] packet = encode(c.key, data, oobNames, oobDatas);
		long quit = SafeClock.currentTimeMillis() + timeout;
		while (true) {
			NodeAddress a = getEndpoint(target);
			try {
				if (a == null) {
					throw new IOException("No address for node " + target);
				}
				a.t.sendPacketTo(this, target, a.e, packet, rarelyVerifyLiveness);
				if (tsl != null) {
					tsl.transportLinkOK();
				}
				return;
			} catch (Exception x) {
				if (tsl != null) {
					tsl.transportLinkDown(x);
				}
				long left = quit - SafeClock.currentTimeMillis();
				if (noRetry || left <= 0) {
					throw x;
				}
				Thread.sleep(Math.min(250L, left));
			}
		}
	}

	private byte[] encode(int conv, byte[] data, String[] oobNames, byte[][] oobDatas) throws IOException {
		ByteArrayOutputStream bout = new ByteArrayOutputStream(data == null ? 64 : data.length + 10);
		int n = oobNames == null ? 0 : oobNames.length;
		DataUtils.writeInt(bout, forwardingID);
		DataUtils.writeInt(bout, conv);
		DataUtils.writeShort(bout, (short) (n | (data == null ? NO_DATA : 0)));
		for (int i = 0; i < n; i++) {
			DataUtils.writeString(bout, oobNames[i]);
			DataUtils.writeBytes(bout, oobDatas[i]);
		}
		if (data != null) {
			bout.write(data);
		}
		return bout.toByteArray();
	}

	/**
	 * Takes a packet a transport received from the node fromnode: forwards it when its
	 * forwarding id is forwarded here, else queues it on its conversation (or hands it to the
	 * orphan listener when that is not open).
	 */
	public void processPacket(byte[] dat, String fromnode) {
		lastPacket = SafeClock.currentTimeMillis();
		try {
			int fwd = ByteArrayUtils.readInt(dat, 0);
			if (fwd != 0) {
				Forward f;
				synchronized (forwards) {
					f = forwards.get(fwd);
				}
				if (f != null) {
					f.t.sendPacketTo(f.target, f.ep, dat, false);
					f.last = SafeClock.currentTimeMillis();
					return;
				}
			}
			int key = ByteArrayUtils.readInt(dat, 4);
			int flags = ByteArrayUtils.readShort(dat, 8) & 0xffff;
			ByteArrayInputStream in = new ByteArrayInputStream(dat, 10, dat.length - 10);
			Packet p = new Packet();
			int n = flags & ~NO_DATA;
			if (n > 0) {
				p.oobNames = new String[n];
				p.oobDatas = new byte[n][];
				for (int i = 0; i < n; i++) {
					p.oobNames[i] = DataUtils.readNString(in, 100000);
					p.oobDatas[i] = DataUtils.readNBytes(in, dat.length);
				}
			}
			if ((flags & NO_DATA) == 0) {
				p.data = DataUtils.readBytes(in, in.available());
			}
			Conversation q;
			synchronized (LOCK) {
				q = getConversation(key);
			}
			if (q == null) {
				orphan(p.data, key, fromnode);
				return;
			}
			QuietManager.get().seen(q.conv);
			synchronized (q) {
				q.packets.add(p);
				if (q.packets.size() > MAX_QUEUED) {
					q.packets.removeFirst();
				}
				q.notifyAll();
			}
		} catch (Exception x) {
			System.out.println("[Node] " + uid + " could not take packet from " + fromnode + " (" + x + ")");
		}
	}

	private void orphan(byte[] data, int key, String fromnode) {
		OrphanPacketListener l = orphans;
		if (l == null || data == null) {
			return;
		}
		long now = SafeClock.currentTimeMillis();
		synchronized (orphansTold) {
			Long last = orphansTold.get(key);
			if (last != null && now - last < l.getMaxRegularityInMs()) {
				return;
			}
			if (orphansTold.size() > 1000) {
				orphansTold.values().removeIf(t -> now - t > 60000L);
			}
			orphansTold.put(key, now);
		}
		l.processOrphanPacket(data, key, new Node(fromnode), this);
	}
}
