package com.syrorio.shelp.proxy;

import bcutil.BCUtil;
import com.syrorio.CentralDebugging;
import com.syrorio.nodelink.Node;
import com.syrorio.nodelink.NodeLinkFactoryHandler;
import com.syrorio.nodelink.utils.NoSyncMap;
import com.syrorio.nodelink.utils.SafeClock;
import com.syrorio.sdesktop.SessionDescription;
import com.syrorio.sdesktop.SessionPerformance;
import com.syrorio.shelp.common.PC;
import com.syrorio.shelp.mdupload.LossyMessageHandler;
import com.syrorio.shelp.mdupload.SecureMessengerListener;
import com.syrorio.shelp.mdupload.SecureMessengerTransportProvider;
import com.syrorio.shelp.mdupload.fs.RemoteFSHandler;
import com.syrorio.shelp.proxy.common.ProxyServerAPI;
import com.syrorio.shelp.proxy.config.TechUser;
import com.syrorio.shelp.proxy.logging.access.AccessSessionSummaryEvent;
import com.syrorio.shelp.proxy.logging.sessions.SessionPerformanceEvent;
import com.syrorio.shelp.proxy.logging.support.SupportSessionSummaryEvent;
import com.syrorio.shelp.proxy.types.AlertAllocationListener;
import com.syrorio.shelp.util.TrialLogger;
import com.syrorio.shelp.util.WebTransactionToken;
import com.syrorio.utils.StreamUtils;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedList;
import utils.files.AtomicFileOutputStream;
import utils.files.FileUtil;
import utils.loggingframework.LoggingFramework;
import utils.message.Message;
import utils.message.MessageUtils;
import utils.progtools.AccessLockManager;
import utils.progtools.Cache;
import utils.progtools.FileCleanup;
import utils.switches.Switches;
import utils.udp.bidirectional.UDPListener;
import utils.udp.bidirectional.UDPResponder;
import utils.udp.bidirectional.UnrecognisedPacketHandler;

public class ProxyServer implements MachineChangeListener, NodeLinkFactoryHandler, PC,
		AccessManager, UDPListener, UnrecognisedPacketHandler,
		LossyMessageHandler, SecureMessengerListener,
		SecureMessengerTransportProvider, AlertAllocationListener,
		NotificationRegistry.NotificationImplementor, ProxyServerAPI {

	private final RemoteFSHandler localFSHandler = new RemoteFSHandler(localFS);

	private final HashMap<OutputStream, TechTransactionListener> techTransListeners = new HashMap<OutputStream, TechTransactionListener>();

	public static final FileCleanup fileCleanup = new FileCleanup();

	private final SessionHistoryRepository historyRepository;

	private static final AccessLockManager fileLocks = new AccessLockManager(1 * 60l * 1000l);

	private final MonitoringAPI monitoring = new MonitoringAPI();

	private final Object reload_LOCK = new Object();

	private HashMap<String, IpPortServers> servers = new HashMap<String, IpPortServers>();

	private Node[] forwardingNodes = new Node[0];

	/**
	 * One UDP forwarding slot. Its fid is its index in fwdRules.
	 */
	class ForwardRule {
		int fid;

		long liveFor;

		private long lastUsed = SafeClock.currentTimeMillis();

		UDPResponder pos;

		Object pos_UID;

		UDPResponder neg;

		Object neg_UID;

		/**
		 * True once more than 60 * 5 * 1000 = 300,000 ms have passed since the last used().
		 * liveFor is not consulted.
		 */
		private boolean hasExpired() {
			return SafeClock.currentTimeMillis() - lastUsed > 60l * 5
					* 1000l;
		}

		private void used() {
			lastUsed = SafeClock.currentTimeMillis();
		}
	}

	/**
	 * Capacity 20000 is the range of fids that clearUdpForwardRules scans.
	 */
	private final NoSyncMap fwdRules = new NoSyncMap(20000);

	private final Object live_LOCK = new Object();

	private final LinkedList<ShConcurrencyPiper> sh_live_list = new LinkedList<ShConcurrencyPiper>();

	private final LinkedList<SgConcurrencyPiper> sg_live_list = new LinkedList<SgConcurrencyPiper>();

	@SuppressWarnings("unused")
	private void clearPortServerBuffers() {
		// Works on a snapshot of the current map's values taken under reload_LOCK.
		synchronized (reload_LOCK) {
			HashMap<String, IpPortServers> oldServers = servers;
			Object vals[] = oldServers.values().toArray();

			for (Object anObsolete : vals) {
				IpPortServers ps = (IpPortServers) anObsolete;

				if (Switches.SH_1468_debugging) {
					System.out.println("[SH-1468] Clearing any timed out connections in the port server now (full duplex http buffers)");
				}

				// Port servers without a TCP part are skipped.
				if (ps.tcp != null) {
					ps.tcp.clearTimedOut();
				}
			}
		}
	}

	private void clearUdpForwardRules() {
		if (CentralDebugging.PX_VERBOSE_UDP_NATHP_RULES)
			System.out.println("[UDP Forwarding] Clearing old forward rules");
		// Walks every slot 0..19999, because rules are stored by index and empty slots return
		// null.
		for (int i = 0; i < 20000; i++) {
			ForwardRule rule = (ForwardRule) fwdRules.get(i);
			if (rule != null && rule.hasExpired()) {
				System.out.println("[ProxyServer] Expired udp fwd " + rule.fid);
				fwdRules.delete(i);
			}
		}
	}

	private int createUdpForwardRule(long liveFor, String assocNode) {
		ForwardRule rule = new ForwardRule();
		rule.liveFor = liveFor;
		// The free index the map picks becomes the rule's public fid.
		rule.fid = fwdRules.addToFreeIndex(rule);
		rule.used();
		System.out.println("[ProxyServer] Started udp fwd " + rule.fid);
		// The session association is made after the rule is stored, so the fid is valid when it is
		// passed on.
		associateSessionWithUdpFwd(assocNode, rule.fid);
		if (CentralDebugging.PX_VERBOSE_UDP_NATHP_RULES)
			System.out.println("[UDP Forwarding] Created UDP forwarding rule "
					+ rule.fid);
		return rule.fid;
	}

	/**
	 * Reads the whole file while holding that file's lock from fileLocks, so readers of the same
	 * file are serialized.
	 */
	static byte[] readFile(File f) throws IOException {
		synchronized (fileLocks.getOnDemandLock(f)) {
			byte[] dat;
			AtomicFileOutputStream.prepareForReading(f);
			InputStream fin = null;
			try {
				fin = new BufferedInputStream(fileCleanup.get(f));
				dat = StreamUtils.readAll(fin);
			} catch (IOException x) {
				FileUtil.robustClose(fin);
				throw x;
			}
			// On success an exception from close() propagates and the data is not returned.
			fin.close();
			return dat;
		}
	}

	private final Object wtoks_LOCK = new Object();

	private final Cache<Long, WebTransactionToken> wtoks = new Cache<>("WebTransactionTokens", 10000);

	/**
	 * Stores the token under its ref, which is the key processWebTransaction later uses to look it
	 * up. The cache holds at most 10000 entries.
	 */
	private void registerWebTransactionToken(long ref, long auth1, long auth2,
			BCUtil bcu, TechUser techUser) {
		WebTransactionToken wtok = new WebTransactionToken(bcu, ref, auth1,
				auth2);
		wtok.setTechUser(techUser);
		Long REF = ref;
		synchronized (wtoks_LOCK) {
			wtoks.addToCache(REF, wtok);
		}
	}

	/**
	 * Unpacks an encrypted web transaction, which must be a 55430015 envelope holding a long ref
	 * and an encrypted byte array. Any failure, and also a successful deregistration, returns an
	 * empty array, so callers cannot tell these apart by the reply.
	 */
	public byte[] processWebTransaction(byte[] enc) {
		try {
			if (CentralDebugging.PX_VERBOSE_WTOK)
				System.out.println("[Wtok] Incoming wtrans " + enc.length);
			Message inc = MessageUtils.bytesToMessage(enc);
			if (CentralDebugging.PX_VERBOSE_WTOK)
				System.out.println("[Wtok] Incoming wtrans message "
						+ inc.getType());
			if (inc.getType() != 55430015) {
				throw new Exception("Message was not expected " + "WTRANS_ENC"
						+ ", instead was " + inc.getType());
			}
			long ref = inc.getNextLong();
			byte[] edat = inc.getNextByteArray();
			if (CentralDebugging.PX_VERBOSE_WTOK)
				System.out.println("[Wtok] Wtrans for ref " + ref);
			Long REF = ref;
			WebTransactionToken wtok = (WebTransactionToken) wtoks
					.getFromCache(REF);
			if (wtok == null) {
				System.out.println("[Wtok] WebTransactionToken not found for ref "
						+ ref);
				throw new Exception("WTOK not found for ref " + ref);
			}
			// The payload can only be decrypted with the BCU held by the token registered under
			// this ref. It must then start with two longs that the token checks before the inner
			// message is read.
			Message req = MessageUtils
					.bytesToMessage(wtok.getBCU().unwrap(edat));
			if (CentralDebugging.PX_VERBOSE_WTOK)
				System.out.println("[Wtok] Wtok request " + req.getType()
						+ " x" + req.length());
			long auth1 = req.getNextLong();
			long auth2 = req.getNextLong();

			if (!wtok.checkAuth(auth1, auth2)) {
				System.out.println("[Wtok] WebTransactionToken not authorised for ref "
						+ ref);
				throw new Exception("WTOK refused due to incorrect authentication");
			}

			Message msg = req.getNextMessage();
			// Type 130003 deregisters the token instead of running a transaction, so no wrapped
			// reply is produced.
			if (msg.getType() == 130003) {
				if (CentralDebugging.PX_VERBOSE_WTOK)
					System.out.println("[Wtok] Wtok " + REF + " deregistering");
				synchronized (wtoks_LOCK) {
					WebTransactionToken webTransactionToken = (WebTransactionToken) wtoks
							.removeFromCache(REF);
					try {
						if (webTransactionToken != null) {
							// Disconnect the listeners belonging to this token's technician and cipher
							for (Iterator i = techTransListeners.values()
									.iterator(); i.hasNext();) {
								TechTransactionListener listener = (TechTransactionListener) i
										.next();
								// A listener matches only if it has an equal tech user and the
								// very same BCU instance (==), so listeners of other tokens for
								// the same technician are left connected.
								if (listener.techUser.equals(webTransactionToken
										.getTechUser())
										&& listener.bcu == webTransactionToken
												.getBCU()) {
									// Listeners are disconnected here but stay in
									// techTransListeners.
									listener.disconnect();
								}
							}
						}
					} catch (Throwable t) {
						t.printStackTrace();
					}
				}

				return new byte[0];
			}

			if (CentralDebugging.PX_VERBOSE_WTOK)
				System.out.println("[Wtok] Wtok msg " + msg.getType() + " x"
						+ msg.length());
			Message ret = doWebTransaction((TechUser) wtok.getTechUser(), msg);
			if (CentralDebugging.PX_VERBOSE_WTOK)
				System.out.println("[Wtok] Wtok response " + ret.getType());
			return wtok.getBCU().wrap(MessageUtils.messageToBytes(ret));
		} catch (Exception x) {
			x.printStackTrace();
			return new byte[0];
		}
	}

	/**
	 * Runs one decrypted request for the given tech user. Any Throwable becomes a -1 reply, and
	 * unknown types get an empty success reply of 1.
	 */
	private Message doWebTransaction(TechUser techUser, Message m) {
		Message ret;
		int type = m.getType();

		System.out.println(m);
		try {
			if (type == 47000) {
				String id = m.getNextString();
				Message inner = m.getNextMessage();

				Message back;
				if (id.equals("SG_Server")) {
					back = localFSHandler.handle(inner, null);
				} else {
					back = monitoring.transactMessage(id, inner);
				}
				if (back == null) {
					throw new Exception("No response received for FS message "
							+ inner.getType() + " to " + id);
				} else if (back.getType() != 1589723177) {
					throw new Exception(back.getNextString());
				} else {
					ret = new Message(1);
				}
			} else if (type == 48000) {
				String id = m.getNextString();
				Message inner = m.getNextMessage();
				Message back;
				if (id.equals("SG_Server")) {
					back = localFSHandler.handle(inner, null);
				} else {
					back = monitoring.transactMessage(id, inner);
				}
				// Unlike 47000, the reply is passed back unchecked inside a success message.
				ret = new Message(1);
				ret.append(back);
			} else if (type == 68000) {
				// Get the session summary from the custom tech web session.
				System.out
						.println("[ProxyServer] [WebTransaction] Received session summary");
				Message subMessage = (Message) m.get(0);
				SessionDescription sessionDescription = SessionDescription
						.fromMessage(subMessage);
				if (sessionDescription.isCustomerSession()) {
					SupportSessionSummaryEvent endSessionEvent = SupportSessionSummaryEvent
							.createEvent(techUser,
									(SessionDescription.SupportSessionDescription) sessionDescription);

					LoggingFramework.INSTANCE.logEvent(endSessionEvent);
				} else {
					AccessSessionSummaryEvent endSessionEvent = AccessSessionSummaryEvent
							.createEvent(techUser,
									(SessionDescription.AccessSessionDescription) sessionDescription);
					LoggingFramework.INSTANCE.logEvent(endSessionEvent);
				}
				// Save the session summary in the proxy history.
				try {
					historyRepository.addPostSessionDetails(sessionDescription);
					ret = new Message(1);
				} catch (IOException x) {
					x.printStackTrace();
					ret = new Message(-1);
				}
				// If the web transaction has been appended with a
				// session performance stats message then handle it the same as
				// the direct log stats call.
				try {
					// Slot 1 must hold an embedded message (type 4) whose own type is 68003. The
					// result of the recursive call is discarded, so only the summary outcome is
					// returned.
					if (m.length() > 1 && m.getType(1) == 4) {
						Message extra = m.getAsMessage(1);
						if (extra.getType() == 68003) {
							doWebTransaction(techUser, extra);
						}
					}
				} catch (Exception x) {
					// Ignore errors with this message. The end session summary
					// will still have been performed if we get this far.
					x.printStackTrace();
				}
			} else if (type == 170001) {
				String sgid = m.getNextString();
				int console = m.getNextInt();
				ret = new Message(1);
				boolean consoleChanged = monitoring.requestConsoleCheck(sgid,
						console);
				if (consoleChanged) {
					System.out.println("[RaConsoleCheck] Console has changed for "
							+ sgid);
				} else {
					System.out.println("[RaConsoleCheck] Console has not changed for "
							+ sgid);
				}
				ret.append(consoleChanged);
			} else if (type == 19200) {
				System.out.println("[ProxyServer] [WebTransaction] Merging properties.");
				mergeProperties(techUser, m);
				ret = new Message(1);
			} else if (type == 19100) {
				System.out.println("[ProxyServer] [WebTransaction] Saving properties.");
				saveProperties(techUser, m);
				ret = new Message(1);
			} else if (type == 68003) {
				SessionPerformance perf = new SessionPerformance(m.getNextMessage());
				if (CentralDebugging.DUMP_SESSION_PERFORMANCE_ALWAYS) {
					System.out.println("Session performance: " + perf);
				}
				if (TrialLogger.isTrial()) {
					TrialLogger.logTrialAction("Session performance: " + perf);
				}
				// Find the live instance.
				String sessionID = perf.getSHSessionID();
				// sh sessions are searched before sg sessions, and the first matching ID wins. All
				// logging happens while live_LOCK is held.
				synchronized (live_LOCK) {
					boolean found = false;
					for (ShConcurrencyPiper cpipe : sh_live_list) {
						String sid = cpipe.session.getSessionID();
						if (sid.equals(sessionID)) {
							LoggingFramework.INSTANCE
									.logEvent(SessionPerformanceEvent
											.createEvent(cpipe.session, perf));
							cpipe.lastReportedPerformanceStats = perf;
							ServerStats.INSTANCE.setPerformanceStatsForSession(
									cpipe.session, perf);
							found = true;
							break;
						}
					}
					if (!found) {
						for (SgConcurrencyPiper cpipe : sg_live_list) {
							String sid = cpipe.session.getSessionID();
							if (sid.equals(sessionID)) {
								LoggingFramework.INSTANCE
										.logEvent(SessionPerformanceEvent
												.createEvent(cpipe.session,
														perf));
								cpipe.lastReportedPerformanceStats = perf;
								ServerStats.INSTANCE
										.setPerformanceStatsForSession(
												cpipe.session, perf);
								found = true;
								break;
							}
						}
					}
					// Stats for an unknown session are still logged, with a null session.
					if (!found) {
						LoggingFramework.INSTANCE
								.logEvent(SessionPerformanceEvent.createEvent(
										null, perf));
					}
				}
				ret = new Message(1);
			} else if (type == 68004) {
				String assocNode = m.getNextString();
				try {
					if (CentralDebugging.PX_VERBOSE_UDP_NATHP_RULES)
						System.out.println("[WT UDP Forwarding] asked for new UDP forward rule");
					// 300000 ms is 5 minutes, the same span after which hasExpired() reports a
					// rule as idle.
					int fid = createUdpForwardRule(
							300000L,
							assocNode);
					ret = new Message(1);
					ret.append(fid);
					if (CentralDebugging.PX_VERBOSE_UDP_NATHP_RULES)
						System.out.println("[WT UDP Forwarding] sending back new rule "
								+ fid);
				} catch (Throwable t) {
					t.printStackTrace();
					System.out.println("[WT UDP Forwarding] Failed to create UDP rule: " + t);
					ret = new Message(-1);
					ret.append("" + t);
				}
			} else if (type == 68005) {
				try {
					int fwdID = m.getNextInt();
					if (CentralDebugging.PX_VERBOSE_UDP_NATHP_RULES)
						System.out.println("[WT UDP Forwarding] asked to cancel fwd "
								+ fwdID);
					// Takes a local copy of the array reference so the loop works on one array
					// even if the field is reassigned.
					Node[] tmp = forwardingNodes;
					for (Node node : tmp) {
						node.cancelForwarding(fwdID);
					}
					ret = new Message(1);
				} catch (Throwable t) {
					t.printStackTrace();
					System.out.println("[WT UDP Forwarding] Failed to cancel FWD rule: " + t);
					ret = new Message(-1);
					ret.append("" + t);
				}
			} else {
				ret = new Message(1);
			}
		} catch (Throwable t) {
			t.printStackTrace();
			ret = new Message(-1);
			// The error text is added only when this switch is set. Otherwise the reply is a bare
			// -1.
			if (Switches.SH_moreUsefulProxyServerTransactionErrorResponses) {
				ret.append("Server error processing request - " + t);
			}
		}
		return ret;
	}

}
