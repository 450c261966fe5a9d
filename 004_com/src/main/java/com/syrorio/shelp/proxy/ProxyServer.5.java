package com.syrorio.shelp.proxy;

import bcutil.BCUtil;
import com.syrorio.BuildDateUtil;
import com.syrorio.CentralDebugging;
import com.syrorio.nodelink.Node;
import com.syrorio.nodelink.NodeLink;
import com.syrorio.nodelink.NodeLinkConversation;
import com.syrorio.nodelink.NodeLinkFactoryHandler;
import com.syrorio.nodelink.utils.ForwardCheck;
import com.syrorio.shelp.common.PC;
import com.syrorio.shelp.mdupload.LossyMessageHandler;
import com.syrorio.shelp.mdupload.SecureMessengerListener;
import com.syrorio.shelp.mdupload.SecureMessengerTransportProvider;
import com.syrorio.shelp.proxy.adminclient.AdminClient;
import com.syrorio.shelp.proxy.common.ProxyServerAPI;
import com.syrorio.shelp.proxy.config.ServerConfig;
import com.syrorio.shelp.proxy.history.HistoryMetrics;
import com.syrorio.shelp.proxy.types.AbstractSession;
import com.syrorio.shelp.proxy.types.AccessSession;
import com.syrorio.shelp.proxy.types.AlertAllocationListener;
import com.syrorio.shelp.proxy.types.Machine;
import com.syrorio.shelp.tech.admin.enterprise.PeerConfig;
import com.syrorio.shelp.tech.gstarted.TrialUtils;
import com.syrorio.shelp.util.BCUtilMessenger;
import com.syrorio.utils.Debugger;
import com.syrorio.utils.StreamUtils;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedList;

import utils.ddebug.DDLog;
import utils.files.FileUtil;
import utils.message.Message;
import utils.progtools.TimeoutMap;
import utils.progtools.TimeoutMapListener;
import utils.switches.Switches;
import utils.udp.bidirectional.UDPListener;
import utils.udp.bidirectional.UnrecognisedPacketHandler;

public class ProxyServer
	implements MachineChangeListener,NodeLinkFactoryHandler,PC,AccessManager,UDPListener,UnrecognisedPacketHandler,LossyMessageHandler,SecureMessengerListener,SecureMessengerTransportProvider,AlertAllocationListener,NotificationRegistry.NotificationImplementor,
	ProxyServerAPI{
	private final MachineRegistry machineRegistry = new MachineRegistry();
	private final MiniSessionRegistry minis = new MiniSessionRegistry();

	/**
	 * Guards techTransListeners.
	 */
	private final Object tech_LOCK = new Object();

	// technician listeners, keyed by their notification OutputStreams:
	private final HashMap<OutputStream, TechTransactionListener> techTransListeners = new HashMap<>();

	// timeout-based collector used to ensure that unfinished connections
	// are eventually closed:
	private final TimeoutMap<Long, NodeLink> generalCleanup = new TimeoutMap<>();

	private BigPipePropagator propagator = null;

	/**
	 * Guards both live piper lists. Iterate them only while holding it.
	 */
	private final Object live_LOCK = new Object();
	private final LinkedList<ShConcurrencyPiper> sh_live_list = new LinkedList<>();
	private final LinkedList<SgConcurrencyPiper> sg_live_list = new LinkedList<>();

	/**
	 * The three URL fields are appended only when the option is exactly "URL". A reader must
	 * branch on the option the same way, and a null option gets no URL fields.
	 */
	private void appendEndOfSessionOption(Message serv_info) {
		String endOfSessionOption = ServerConfig.get().endOfSessionOption;
		serv_info.append(endOfSessionOption);
		if(endOfSessionOption != null && endOfSessionOption.equals("URL")) {
			serv_info.append(ServerConfig.get().endOfSessionURL);
			serv_info.append(ServerConfig.get().endOfSessionURLSupport);
			serv_info.append(ServerConfig.get().endOfSessionURLAccess);
		}
	}

	/**
	 * One half of a patch pair waiting for its partner. It keeps the forward and conversation IDs,
	 * the link, and the association string this half sent.
	 */
	class Patch {
		final Long id;
		final int fwd, conv;
		final NodeLink sock;
		final long created = System.currentTimeMillis();
		final String nodeAssoc;

		Patch(Long id, int fwd, int conv, NodeLink sock, String nodeAssoc) {
			this.id = id;
			this.fwd = fwd;
			this.conv = conv;
			this.sock = sock;
			this.nodeAssoc = nodeAssoc;
		}

		/**
		 * A stored half stays valid for 60000 ms after creation. Only the sweep in patchConnected
		 * checks this.
		 */
		boolean valid() {
			return System.currentTimeMillis() - created < 60000L;
		}
	}

	/*
	 * returns the number of live pipers that associated the forward
	 */
	private int associateConcurrencyWithFwd(String associateNode, ForwardCheck fcheck) {
		// Counts live pipers of both kinds whose associateFwdID accepted the node. The lock is
		// taken once per list, so the two lists are not read as one snapshot.
		int count = 0;
		synchronized (live_LOCK) {
			Iterator it = sh_live_list.iterator();
			while (it.hasNext()) {
				ShConcurrencyPiper cpipe = (ShConcurrencyPiper) it.next();
				if (cpipe.associateFwdID(associateNode, fcheck)) {
					count++;
				}
			}
		}
		synchronized (live_LOCK) {
			Iterator it = sg_live_list.iterator();
			while (it.hasNext()) {
				SgConcurrencyPiper cpipe = (SgConcurrencyPiper) it.next();
				if (cpipe.associateFwdID(associateNode, fcheck)) {
					count++;
				}
			}
		}

		return count;
	}

	private int associateSessionWithFwd(String associateNode, ForwardCheck fcheck) {
		// Same pattern as associateConcurrencyWithFwd, but uses linkFwdID.
		int count = 0;
		synchronized (live_LOCK) {
			Iterator it = sh_live_list.iterator();
			while (it.hasNext()) {
				ShConcurrencyPiper cpipe = (ShConcurrencyPiper) it.next();
				if (cpipe.linkFwdID(associateNode, fcheck)) {
					count++;
				}
			}
		}
		synchronized (live_LOCK) {
			Iterator it = sg_live_list.iterator();
			while (it.hasNext()) {
				SgConcurrencyPiper cpipe = (SgConcurrencyPiper) it.next();
				if (cpipe.linkFwdID(associateNode, fcheck)) {
					count++;
				}
			}
		}

		return count;
	}

	private int associateSessionWithUdpFwd(String associateNode, int udpFwd) {
		// Same pattern again, linking a single UDP forward ID instead of a ForwardCheck.
		int count = 0;
		synchronized (live_LOCK) {
			Iterator it = sh_live_list.iterator();
			while (it.hasNext()) {
				ShConcurrencyPiper cpipe = (ShConcurrencyPiper) it.next();
				if (cpipe.linkUdpFwdID(associateNode, udpFwd)) {
					count++;
				}
			}
		}
		synchronized (live_LOCK) {
			Iterator it = sg_live_list.iterator();
			while (it.hasNext()) {
				SgConcurrencyPiper cpipe = (SgConcurrencyPiper) it.next();
				if (cpipe.linkUdpFwdID(associateNode, udpFwd)) {
					count++;
				}
			}
		}
		return count;
	}

	private long patchesLastCleared = System.currentTimeMillis();
	/**
	 * Guards patches and patchesLastCleared.
	 */
	private final Object patches_LOCK = new Object();
	private final HashMap<Long, Patch> patches = new HashMap<>();
	private final PatchTimeoutCleanup patchCleanup = new PatchTimeoutCleanup();

	private class PatchTimeoutCleanup implements TimeoutMapListener<Long, NodeLink> {
		// called once a patch connection has been tracked for NodeLink.DEFAULT_ERROR_TIMEOUT without completing
		@Override
		public void objectTimedOut(Long key, NodeLink sock) {
			System.out.println("Unfinished patch requires cleanup: " + sock + ", stopping NL now");
			sock.stopImmediate("proxyserver closing timed out patch attempt");
		}
	}

	/**
	 * Exchanges build magic, then reads the patch ID, forward ID, conversation ID, association
	 * string and base flag in that order. It then either stores this half or joins it to the
	 * stored partner.
	 */
	private void patchConnected(NodeLink sock, long remoteMagic)
			throws IOException {

		Long cleanupID = BCUtil.getNextAbsID();
		if (Switches.SH_1638_timeoutUnconnectedPatches) {
			// patches not removed from this list in time are stopped after NodeLink.DEFAULT_ERROR_TIMEOUT:
			generalCleanup.put(cleanupID, sock, NodeLink.DEFAULT_ERROR_TIMEOUT, patchCleanup);
		}

		sock.setFriendlyName("NonUdpPatch");
		// When the switch allows any patch version, a peer with a different build magic gets its
		// own value echoed back. Otherwise our own magic is sent, whatever the peer sent.
		if (remoteMagic != BuildDateUtil.getPatchMagicBuildDate()
				&& Switches.SH_allowAnyPatchVersionToConnect) {
			// echo the remote magic back:
			StreamUtils.writeLong(sock.getOutputStream(), remoteMagic);
		} else {
			StreamUtils.writeLong(sock.getOutputStream(), BuildDateUtil.getPatchMagicBuildDate());
		}
		sock.getOutputStream().flush();
		InputStream in = sock.getInputStream();
		Long patchID = StreamUtils.readLong(in);
		int fwdID = StreamUtils.readInt(in);
		int convID = StreamUtils.readInt(in);

		// The association string is capped at 100000. If it is empty, this half adds no
		// association.
		String associateNode = StreamUtils.readNStringUTF8(in, 100000);

		boolean isBasePatch = StreamUtils.readBoolean(in);

		// Two connections with the same patch ID make one patch. The first is stored here and the
		// method returns with its link still open. The second removes the entry and joins the two
		// links. A later third connection with that ID starts a new pair.
		Patch patch;
		synchronized (patches_LOCK) {
			patch = (Patch) patches.get(patchID);
			if (patch == null) {
				System.out.println("[ProxyServer] Patch request " + patchID + " (=" + associateNode + ")");
				patches.put(patchID, patch = new Patch(patchID, fwdID, convID, sock, associateNode));
				if (Switches.SH_1638_timeoutUnconnectedPatches) {

					// Once stored, the first half leaves the timeout map and only the sweep below
					// can reap it. An unmatched half therefore stays open until a later unmatched
					// request arrives more than 30 seconds after the last sweep and finds it older
					// than 60 seconds.
					generalCleanup.remove(cleanupID);
				}
				if (System.currentTimeMillis() - patchesLastCleared > 30000L) {
					patchesLastCleared = System.currentTimeMillis();
					// The loop walks a copy, so entries can be removed from the map inside it
					// without a ConcurrentModificationException.
					Patch[] vals = (Patch[]) patches.values().toArray(new Patch[0]);
					for (Patch p : vals) {
						if (!p.valid()) {
							patches.remove(p.id);

							try {
								p.sock.stop("proxyserver clearing timed out patch");
							} catch (Exception x) {
							}
						}
					}

				}
				return;
			}
			patches.remove(patchID);
		}
		System.out.println("[ProxyServer] " + patchID + " Patching (=" + associateNode + ")");
		NodeLink target = patch.sock;

		Node sockNode = sock.getMyNode();
		Node targetNode = target.getMyNode();

		ForwardCheck fcheck = new ForwardCheck();

		int tot = 0;

		// Both halves' association strings are applied with the same ForwardCheck, so fcheck holds
		// the forwards from both before the transports are patched. The base flag of the second
		// half decides concurrency or session association for both strings.
		if (patch.nodeAssoc.length() > 0) {
			// associate sessions with the encoded forwards:
			if (isBasePatch)
				tot += associateConcurrencyWithFwd(patch.nodeAssoc, fcheck);
			else
				tot += associateSessionWithFwd(patch.nodeAssoc, fcheck);
		}

		if (associateNode.length() > 0) {
			if (isBasePatch)
				tot += associateConcurrencyWithFwd(associateNode, fcheck);
			else
				tot += associateSessionWithFwd(associateNode, fcheck);
		}

		boolean showAssoc = false;
		if (patch.nodeAssoc.length() > 0 || associateNode.length() > 0) {
			System.out.println("[ProxyServer] " + patchID + " Patch associated with " + (isBasePatch ? "conc" : "sess") + " of " + tot + " sessions");
			showAssoc = true;
		} else
			System.out.println("[ProxyServer] " + patchID + " Patch provided no association");

		try {
			// A failure while joining the transports is only printed. Both sides are still told
			// their forward is ready.
			NodeLink.patchTransportsAndCloseNL(sock, convID, fwdID, target, patch.conv, patch.fwd, fcheck);
		} catch (Exception x) {
			x.printStackTrace();
		}

		if (showAssoc)
			System.out.println("[ProxyServer] " + patchID + " Patch and " + tot + " sessions associated with forwards " + fcheck);

		try {
			System.out.println("[ProxyServer] " + patchID + " Notifying all parties that forward " + patchID + " (fwd " + fwdID + ") is ready");
			// Each side is notified on its own forward conversation, fwdID for this link and
			// patch.fwd for the stored one, with up to 30000 ms per send. If the first send
			// throws, the second is skipped.
			sockNode.sendToSpecific(new byte[123], sock.getTargetNode(), new NodeLinkConversation(fwdID), 30000L);
			targetNode.sendToSpecific(new byte[123], target.getTargetNode(), new NodeLinkConversation(patch.fwd), 30000L);
			System.out.println("[ProxyServer] " + patchID + " Notified all parties that forward " + patchID + " (fwd " + patch.fwd + ") is ready");
		} catch (Exception x) {
			x.printStackTrace();
		}

		if (Switches.SH_1638_timeoutUnconnectedPatches) {
			// the patch is complete, so it no longer needs cleaning up
			generalCleanup.remove(cleanupID);
		}
	}

	/**
	 * Returns the first saved peer whose auth token equals the given one, or null if none matches.
	 * Every call reloads all peer configs.
	 */
	private PeerConfig identifyConnectedPeer(String token) {
		ArrayList list = PeerConfig.loadAll();
		Iterator it = list.iterator();
		while (it.hasNext()) {
			PeerConfig config = (PeerConfig) it.next();
			if (config.getAuthToken().equals(token))
				return config;
		}
		return null;
	}

	/**
	 * The first message must be a login of type 5002000 carrying the server password. On success
	 * the client gets 1 and then the protocol version, and may send commands until a shutdown
	 * message, type 5001000.
	 */
	private void adminClientConnected(NodeLink sock)
			throws IOException,
			BCUtil.ServerAuthenticityException {

		BCUtil bcu = echoAndHandshake(sock, BuildDateUtil.getAdminClientMagicBuildDate());

		System.out.println("[AdminClient] Valid connection attempt " + sock);

		OutputStream out = sock.getOutputStream();

		Message message = BCUtilMessenger.readMsg(bcu, sock.getInputStream());
		if (message.getType() != 5002000) {
			sock.stop("proxyserver received no login for admin client");
			return;
		}

		String pass = message.getNextString();

		if (!ServerConfig.get().serverPassword.matches(pass)) {
			StreamUtils.writeInt(out, 5004000);
			out.flush();
			// delay before closing a failed login
			try {
				Thread.sleep(5000L);
			} catch (Exception ignore) {
			}
			sock.stop("proxyserver received incorrect password for admin client");
			return;
		}
		StreamUtils.writeInt(out, 1);
		out.flush();

		StreamUtils.writeInt(out, AdminClient.ADMIN_CLIENT_PROTOCOL_VERSION);
		out.flush();

		boolean shutdown = false;

		// Type 5005000 and unknown types get no reply. The loop ends only on 5001000 or when
		// reading throws.
		do {
			message = BCUtilMessenger.readMsg(bcu, sock.getInputStream());
			int type = message.getType();

			if (type == 5001000) {
				shutdown = true;
			} else if (type == 5008000) {
				// The path is relative to the working directory.
				File file = new File(new File("configuration"), "serverkeys.dat");
				byte[] dat = FileUtil.readFile(file);
				StreamUtils.writeBytes(out, dat);
				out.flush();
			} else if (type == 5007000) {
				String name = PeerConfig.getPeerServerName();
				StreamUtils.writeStringUTF8(out, name);
				out.flush();
			} else if (type == 5003000) {
				// The client gets 1 when the peer config was saved, and 5006000 when parsing or
				// saving threw.
				try {
					PeerConfig config = PeerConfig.fromMessage(message.getNextMessage());
					config.save();
					StreamUtils.writeInt(out, 1);
					out.flush();
				} catch (Exception x) {
					x.printStackTrace();
					StreamUtils.writeInt(out, 5006000);
					out.flush();
				}
			} else if (type == 5005000) {
				try {
					PeerPipe.loadFromConfigs();
				} catch (Exception x) {
					x.printStackTrace();
				}
			}

		} while (!shutdown);

		// delay before closing the admin client
		try {
			Thread.sleep(5000L);
		} catch (Exception x) {
			x.printStackTrace();
		}

		sock.stop("proxyserver closing admin client");
	}

	private void peerPipeConnected(NodeLink sock)
			throws IOException,
			BCUtil.ServerAuthenticityException {

		BCUtil bcu = echoAndHandshake(sock, BuildDateUtil.getPeerPipeMagicBuildDate());

		System.out.println("[Peer] Valid connection attempt " + sock);

		Message pplogin = BCUtilMessenger.readMsg(bcu, sock.getInputStream());

		String serverId = pplogin.getNextString();
		String authToken = pplogin.getNextString();

		OutputStream out = sock.getOutputStream();

		PeerConfig config = identifyConnectedPeer(authToken);

		// A matching token is still refused unless the license is version 2 enterprise or an
		// enterprise trial is running.
		if (!LicenseConfig.get().getLicense().isVersion2Enterprise() && !TrialUtils.amTriallingEnt())
			config = null;

		// A changed server identity is stored on the matched config. A failure to save is only
		// printed and the login still succeeds.
		try {
			if (config != null && !serverId.equals(config.getIdentity())) {
				config.updateIdentity(serverId);
				config.save();
			}
		} catch (Exception x) {
			x.printStackTrace();
		}

		if (config != null) {
			StreamUtils.writeInt(out, 1);
			out.flush();
			PeerPipe.registerPeerPipe(config, sock, bcu);
		} else {
			StreamUtils.writeInt(out, -1);
			out.flush();

			// delay before closing a failed login:
			try {
				Thread.sleep(3500L);
			} catch (Exception ignore) {
			}

			sock.stop("proxyserver closing failed peerpipe login (peer not found in our config)");
		}
	}

	private void bigPipeConnected(NodeLink sock)
			throws IOException,
			BCUtil.ServerAuthenticityException {

		BCUtil bcu = echoAndHandshake(sock, BuildDateUtil.getBigPipeMagicBuildDate());

		System.out.println("[Clustering] Valid connection attempt " + sock);

		Message login = BCUtilMessenger.readMsg(bcu, sock.getInputStream());

		OutputStream out = sock.getOutputStream();

		// The clustering login carries only the server password. On success the link is handed to
		// the propagator.
		if (ServerConfig.get().serverPassword.matches(login.getNextString())) {
			System.out.println("[Clustering] connection attempt accepted " + sock);
			StreamUtils.writeInt(out, 1);
			out.flush();
		} else {
			StreamUtils.writeInt(out, -1);
			out.flush();
			// delay before closing a failed login
			try {
				Thread.sleep(3500L);
			} catch (Exception ignore) {
			}
			sock.stop("proxyserver closing failed bigpipe login");
			return;
		}

		// propagator starts null and must be set before any clustering link gets this far.
		BigPipeHandler handler = new BigPipeHandler(sock, bcu);
		propagator.register(handler);
	}

	private void serviceConnected(NodeLink sock)
			throws IOException,
			BCUtil.ServerAuthenticityException {

		BCUtil bcu = echoAndHandshake(sock, BuildDateUtil.getServiceMagicBuildDate());

		Debugger.info("Valid sg service connection attempt");

		InputStream in = sock.getInputStream();
		OutputStream out = sock.getOutputStream();

		// The activity string is capped at 50000 and is the key that pairs this service with a
		// waiting technician.
		String activity = StreamUtils.readNStringUTF8(in, 50000);

		// do not even read anything further about this transaction, read, instead,
		// when it is resumed:

		MiniSessionProxy proxy = new MiniSessionProxy(sock, in, out, bcu, activity, minis);

		// A non-null result means a technician was already waiting for this activity. That
		// technician is told it can start spectating.
		MiniSessionWait techwait = minis.addMiniSession(activity, proxy);

		if (techwait != null) { // we have a viewer for this new service
			Message m = new Message(10015000);
			m.append(activity); // notify the technician
													// that they can start spectating
			String version = machineRegistry.getVersionOf(techwait.machineID);
			// Falls back to "3.6" when the registry has no version for the waiting machine.
			if (version == null)
				version = "3.6";
			m.append(version);
			notifySpecific(m, techwait.tech);
		}
	}


	/**
	 * called when the data associated with a machine changed; passes the
	 * change on to every technician listener
	 */
	@Override
	public void notifyMachineDataChanged(String id) {
		try {
			Machine machine = machineRegistry.getMachineByID(id);

			Object[] all = null;
			// The listeners are copied under tech_LOCK so the callbacks run without the lock held.
			// The try covers the whole loop, so an exception from one listener skips the rest.
			synchronized (tech_LOCK) {
				all = techTransListeners.values().toArray();
			}
			for (int a = 0; a < all.length; a++) {
				TechTransactionListener tech = (TechTransactionListener) all[a];
				tech.machineDataChanged(id, machine, tech.isSubscribedToExpensiveThumbs(id));
			}
		} catch (Exception x) {
			x.printStackTrace();
		}
	}

	/**
	 * called when a machine's filterable info changed, and sends the machine's
	 * current properties to the technicians
	 */
	@Override
	public void notifyBasicFilterableInfoChanged(String id) {
		try {
			if (CentralDebugging.DDEBUG_PROXYSERVER_LIST_UPDATES) {
				DDLog.log(id, "Notifying machine filterable info changed " + id);
			}
			Message m = new Message(10011000);
			Machine machine = machineRegistry.getMachineByID(id);
			if (machine != null) {
				m.append(machine.toMessage());
				notifyGeneric(m, machine);
			}
		} catch (Exception x) {
			x.printStackTrace();
		}
	}


	@Override
	public void notifySessionAdded(String id, AccessSession session) {
		if (CentralDebugging.DDEBUG_PROXYSERVER_LIST_UPDATES) {
			DDLog.log(id, "Notifying session added " + id);
		}
		Message m = new Message(10013000);

		m.append(session.toMessage());

		notifyGeneric(m, session.getMachine());
	}

	@Override
	public void notifySessionRemoved(String id, AccessSession session) {
		if (CentralDebugging.DDEBUG_PROXYSERVER_LIST_UPDATES) {
			DDLog.log(id, "Notifying session removed " + id);
		}
		Message m = new Message(10014000);
		m.append(session.toMessage());

		notifyGeneric(m, session.getMachine());
	}

	/**
	 * called when a machine comes online
	 */
	@Override
	public void notifyOnline(String id, Machine machine) {
		if (CentralDebugging.DDEBUG_PROXYSERVER_LIST_UPDATES) {
			DDLog.log(id, "Notifying machine online " + id);
		}
		Message m = new Message(10008000);
		m.append(machine.toMessage());
		notifyGeneric(m, machine);
	}

	/**
	 * called when a machine goes offline
	 */
	@Override
	public void notifyOffline(String id, Machine machine) {
		if (CentralDebugging.DDEBUG_PROXYSERVER_LIST_UPDATES) {
			DDLog.log(id, "Notifying machine offline " + id);
		}
		Message m = new Message(10009000);
		m.append(machine.toMessage());
		notifyGeneric(m, machine);
	}

	public void notifyAdded(String id, Machine machine) {
		if (CentralDebugging.DDEBUG_PROXYSERVER_LIST_UPDATES) {
			DDLog.log(id, "Notifying machine added " + id);
		}
		Message m = new Message(10007000);
		m.append(machine.toMessage());
		notifyGeneric(m, machine);
	}

	public void notifyRemoved(String id, Machine machine) {
		if (CentralDebugging.DDEBUG_PROXYSERVER_LIST_UPDATES) {
			DDLog.log(id, "Notifying machine removed " + id);
		}
		Message m = new Message(10010000);
		m.append(machine.toMessage());

		notifyGeneric(m, machine);
	}

	/**
	 * techToIgnore is left out of the broadcast.
	 */
	public void notifyConfigChanged(TechTransactionListener techToIgnore) {
		Message m = new Message(10029000);
		notifyGeneric(m, null, techToIgnore);
	}

	public void notifyCustomerListChanged() {
		if (CentralDebugging.DDEBUG_PROXYSERVER_LIST_UPDATES) {
			DDLog.log("", "Notifying customer list changed");
		}
		Message m = new Message(10001000);
		notifyGeneric(m, null);
	}

	private void notifyBigScreenArrived(Machine machine) {
		Message m = new Message(10006000);
		m.append(machine.getMachineID());
		notifyGeneric(m, machine);
	}


	private void notifyCustomerLiveChanged() {
		Message m = new Message(10003000);
		notifyGeneric(m, null);
	}

	/**
	 * The session is forwarded only when MachineChange exists.
	 */
	private void notifySessionAdded(AccessSession session) {
		if (MachineChange.exists()) MachineChange.sessionAdded(session.getMachine().getMachineID(), session);
	}

	private void notifySessionRemoved(AccessSession session) {
		if (MachineChange.exists()) MachineChange.sessionRemoved(session.getMachine().getMachineID(), session);
	}

	public void notifyWarning(String s) {
		Message m = new Message(10002000);
		m.append(s);
		notifyGeneric(m, null);
	}

	public void notifyHistory(byte id, TechTransactionListener tech, HistoryMetrics metrics) throws IOException {
		Message m = new Message(10005500);
		m.append(id);
		m.append(metrics.toMessage());

		// A failed write removes this technician's listener before the exception is rethrown.
		try {
			BCUtilMessenger.writeMsg(tech.bcu, tech.notifyOut, m);
		} catch (java.io.IOException e) {
			e.printStackTrace();
			cleanupTechListener(tech.notifyOut);
			throw e;
		}
	}

	/**
	 * notifies technician of a set of past sessions
	 *
	 * @param tech is the technician to be notified
	 * @param abstractSessionList is the set of past sessions
	 */
	public void notifyHistory(byte id, TechTransactionListener tech,
														boolean isFinished, ArrayList<AbstractSession> abstractSessionList) throws IOException {
		Message m = new Message(10005000);
		m.append(id);
		m.append(isFinished);
		m.append(abstractSessionList.size());
		for (AbstractSession session : abstractSessionList) {
			if (session != null) m.append(session.toMessage());
		}

		try {
			BCUtilMessenger.writeMsg(tech.bcu, tech.notifyOut, m);
		} catch (java.io.IOException e) {
			e.printStackTrace();
			cleanupTechListener(tech.notifyOut);
			throw e;
		}
	}
}
