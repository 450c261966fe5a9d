/*
 * Turns packet conversations between two Nodes into a reliable, ordered byte stream with an
 * InputStream and an OutputStream on each end. One of two constructor families runs a handshake.
 * The connecting side sends a request on a general group and waits on a temporary conversation.
 * The accepting side waits on that group, allocates four consecutive conversation keys (data,
 * keepalive, ack, resend) and replies with its buffer limits. startStreams then launches nine
 * threads. PacketWriter cuts bytes from bufout into packets carrying a 16-byte offset/time header
 * and keeps them in the history buffer. The peer's PacketReader acks them, and those acks release
 * the write restrictor and trim the history. Resend requests make PacketResender replay from the
 * history while PacketWriter waits. channelDied is the single shutdown path, guarded by the dead
 * flag.
 */
package com.syrorio.nodelink;

import com.syrorio.nodelink.fec.ParityReader;
import com.syrorio.nodelink.fec.ParityWriter;
import com.syrorio.nodelink.fec.ShardDataTooLongException;
import com.syrorio.nodelink.utils.BlockingObjectInputStream;
import com.syrorio.nodelink.utils.ByteArrayUtils;
import com.syrorio.nodelink.utils.Cache;
import com.syrorio.nodelink.utils.ContinuousByteOutputStream;
import com.syrorio.nodelink.utils.DataUtils;
import com.syrorio.nodelink.utils.ForwardCheck;
import com.syrorio.nodelink.utils.HeadlessByteVisualiserInterface;
import com.syrorio.nodelink.utils.HistoryBuffer;
import com.syrorio.nodelink.utils.SafeClock;
import com.syrorio.utils.mutex.UnqueuedSemaphore;
import com.syrorio.nodelink.vis.NLInfoFeed;
import com.syrorio.nodelink.vis.NLOptimisationFeed;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;

import utils.progtools.OnDemandThreadPool;
import utils.stream.FixedBandwidthLimiter;
import utils.switches.Switches;

/**
 * Transport link-down events are routed into linkDown, and out-of-band data from the node is
 * fanned out to the registered NodelinkOutOfBandListeners.
 */
public class NodeLink implements TransportStatusListener, NodeOutOfBandListener {

	//INFO FEED
	public static NLInfoFeed INFO_FEED = null;

	//BEF OPTIMISATION FEED
	public void setOptimisationFeed(NLOptimisationFeed feed) {
		// With flow control active, the feed is attached to the incoming buffer and reset;
		// otherwise it is only told fresh data is arriving. Any Throwable, including the
		// NullPointerException from a null feed, is printed and swallowed.
		try {
			if (isUsingFlowControl()) {
				bufin.setOptimisationFeed(feed);
				feed.resetOptimisation();
			} else {
				feed.receivingFreshData();
			}
		} catch (Throwable t) {
			t.printStackTrace();
		}
	}

	/**
	 * Millisecond periods used by KeepaliveWriter. The flow-controlled period replaces the plain
	 * keepalive period when a flow controller is active. The FYI period is how long after the last
	 * data write an early keepalive carrying the written count goes out.
	 */
	public static int KEEPALIVE_WRITE_EVERY = 1500;
	public static int FYI_WRITE_EVERY = 500;
	public static int FLOW_RTT_ECHO_WRITE_EVERY = 750;

	//NODELINK TRACING FLAGS
	public final static boolean VERBOSE_BEF_FLOWRATE = true;
	public final static boolean VERBOSE_BEF_READRATES = true;
	public final static boolean VERBOSE_HOLE_FILLING = false;
	public final static boolean VERBOSE_PACKET_OVERHEAD = false;
	public final static boolean VERBOSE_CONVERSATION = false;
	public final static boolean VERBOSE_WRITE_RESTRICTOR_CHOKING = true;
	public final static boolean VERBOSE_UITHREAD = false;
	public final static boolean VERBOSE_WRITE_TRACING = false;
	public final static boolean VERBOSE_STOP = false;
	/**
	 * When set, channelDied prints no trace and no tandem-termination message;
	 * patchTransportsAndCloseNL sets it on both links it retires.
	 */
	boolean SILENT_CLOSE = false;
	public static boolean DISABLE_NAGLE = true;
	/**
	 * When false, writeDataPacket stores nothing in histy, AckReader never skips through it and
	 * channelDied does not replace it.
	 */
	public static boolean USE_HISTORY_BUFFER = true;
	public static boolean USE_BANDWIDTH_EDGE_FINDING = true;
	public static boolean VERBOSE_POSTFIX_ID = true;
	public final static boolean DUMP_ALL_DATA_TO_BYTE_VISUALISER = false;
	public static boolean VERBOSE_PACKET_SEND_RESEND = false;
	public static boolean VERBOSE_PACKET_SEND_NORMAL = false;
	public static boolean VERBOSE_PACKET_READ = false;
	public static boolean VERBOSE_HOLEY_BIG_BUFFER = false;
	public static boolean VERBOSE_OOOP = false;
	public static boolean VERBOSE_RESEND = false;
	public static boolean VERBOSE_PG_MANAGEMENT = false;

	public static boolean VERBOSE_FLOW_RATE = true;
	public static boolean VERBOSE_RTT = false;
	public static boolean VERBOSE_ACKS = false;
	public static boolean VERBOSE_BUFFERS = true;
	public static boolean VERBOSE_KEEPALIVE = false;

	public static boolean VERBOSE_CLOCK_SKEW = false;
	public static boolean VERBOSE_UNACKED_HISTORY = false;
	public static boolean VERBOSE_SOCKETS = false;

	public static boolean VERBOSE_FYI = false;

	/**
	 * A non-zero value overrides packet_loss_time in checkPacketLoss, in seconds;
	 * setDebugPacketLoss writes it.
	 */
	public static int PACKET_LOSS_DEBUG_TIME_SECS = 0;

	public static boolean PACKET_LOSS_SIMULATE_FAILURE = false;

	public static boolean FIX_SYSTEM_CLOCK_CHANGES = true;

	/**
	 * Makes channelDied print the short form of its trace instead of the full stack trace; set for
	 * the shell link during a transport replace and for a tandem partner.
	 */
	private boolean suppressErrorPrintouts = false;

	public static void setDebugPacketLoss(int secs) {
		PACKET_LOSS_DEBUG_TIME_SECS = secs;
	}

	/**
	 * Values below 512 are raised to 512. The per-write size becomes a fifth of the value, capped
	 * by MAX_DATA_PER_WRITE_LIMIT: 100000 gives 20000, while 2000000 gives 400000, which is capped
	 * to 200000. Only the static defaults change; instances read them when constructed or when
	 * their buffers are recreated.
	 */
	public static void setMaxUnacknowlegedDataHalf(int bytes) {
		if (bytes < 512) {
			bytes = 512;
		}
		System.out.println("[NodeLink] Set max unacked data half " + bytes);
		DEFAULT_MAX_UNACKED_DATA = bytes;
		System.out.println("[NodeLink] Max unacked data " + bytes);
		DEFAULT_MAX_DATA_PER_WRITE = Math.min(bytes / 5, MAX_DATA_PER_WRITE_LIMIT);
		System.out.println("[NodeLink] Max data per write " + DEFAULT_MAX_DATA_PER_WRITE + " (limit="
				+ MAX_DATA_PER_WRITE_LIMIT + ")");
	}

	/**
	 * parr decodes incoming shards and recreates lost packets; parw wraps outgoing packets and
	 * produces parity shards when flow control is on. parw's retention count also sizes every
	 * HoleyBigBuffer created here.
	 */
	ParityReader parr = new ParityReader();
	ParityWriter parw = new ParityWriter();

	//NODELINK OPTIONS TUNING PARAMETERS

	// Max amount of data that can be sent before waiting for an ACK
	public static int DEFAULT_MAX_UNACKED_DATA = 2500000;

	/**
	 * Upper bound on bytes per write, applied both in setMaxUnacknowlegedDataHalf and when the
	 * connecting side adopts the remote's per-write value.
	 */
	public static int MAX_DATA_PER_WRITE_LIMIT = 200000;
	public static int DEFAULT_MAX_DATA_PER_WRITE = MAX_DATA_PER_WRITE_LIMIT;

	public static int DEFAULT_BUFFER_SIZE = 2000;

	/**
	 * Max data bytes per packet on flow controlled connections.
	 */
	public static int DEFAULT_MAX_FLOW_CONTROLLED_PACKET_SIZE = 420;

	/**
	 * Handshake and reconnect timeouts in milliseconds. The accepting side substitutes
	 * DEFAULT_INITIAL_TIMEOUT for its replies whenever its initial timeout is INFINITE_TIMEOUT
	 * (zero).
	 */
	public static int DEFAULT_INITIAL_TIMEOUT = 10000; //milliseconds, 10s
	public static int DEFAULT_RECONNECT_TIMEOUT = 180000; //3 mins

	public static int DEFAULT_ERROR_TIMEOUT = 300000; //5 mins

	public static int INFINITE_TIMEOUT = 0; //milliseconds (for initial)
	public static long INFINITE_RECONNECT_TIMEOUT = 1000000000000L; //milliseconds (for reconnect)

	/**
	 * Default general-group conversation key on which accepting links wait for connection requests
	 * and to which connecting links send them.
	 */
	public static int NEW_CHANNEL_GROUP = -1000000000;

	/**
	 * One shared orphan listener for every link; constructors install it, and
	 * replaceTransportWithTransportFrom removes it from both nodes for the duration of a switch.
	 */
	private final static OrphanPacketListener ORPHANS = new NodeLinkOrphanPacketListener();

	/**
	 * Sent in both handshake messages. The peer's value gates what is exchanged: version 2 or
	 * above carries a clock value and enables sendOutOfBandData_Unecrypted, and version 3 or above
	 * carries buffer limits and conversation keys.
	 */
	private final static int PROTOCOL_VERSION = 5;

	boolean reconnecting = false;

	/**
	 * Set by channelDied from its terminatedGracefully argument and reported by
	 * wasGracefullyTerminated.
	 */
	boolean gracefullyTerminated = false;

	Node me;
	Node target;

	/**
	 * Resends the same connection request every 150 ms until die() is called, so a request sent
	 * before the accepting side starts listening is repeated; send and sleep failures are ignored.
	 */
	class ContinuousConnectThread extends Thread {
		boolean die = false;
		ByteArrayOutputStream bout;
		Node remote;
		NodeLinkConversation GROUP_NEW_CONV;

		public ContinuousConnectThread(ByteArrayOutputStream bout, Node remote,
				final NodeLinkConversation GROUP_NEW_CONV) {
			this.bout = bout;
			this.remote = remote;
			this.GROUP_NEW_CONV = GROUP_NEW_CONV;
		}

		public void die() {
			die = true;
		}

		@Override
		public void run() {
			while (!die) {
				try {
					// The request bytes are re-read from bout on every pass; the constructor does
					// not write to bout after starting the thread.
					me.sendToSpecific(bout.toByteArray(), remote, GROUP_NEW_CONV, timeoutInitial);
				} catch (final Exception e) {
				}
				try {
					Thread.sleep(150L);
				} catch (final Exception e) {
				}
			}
		}
	}

	/**
	 * write_LOCK serialises writeDataPacket between PacketWriter and PacketResender, so a packet's
	 * send, its history entry and the written counter update happen as one step.
	 */
	Object write_LOCK = new Object();
	Object history_LOCK = new Object();
	/**
	 * Sentinel placed in the first eight bytes of a keepalive packet; KeepaliveReader treats it as
	 * a graceful close by the peer, and the orphan listener sends it to peers on conversations
	 * that no longer exist.
	 */
	private final static long FINISHED = -1111111111L;
	/**
	 * Type tags in the first two bytes of ack-conversation packets; AckReader dispatches on the
	 * first two and treats any other value as a data ack. PacketReader checks MEASURE_READ_RATE at
	 * the start of data packets.
	 */
	private final static short RTT_ECHO = 22391;
	private final static short ACK_DATA = 17476;
	private final static short READ_RATE = 17477;
	final static short MEASURE_READ_RATE = 17478;

	/**
	 * Written as the four-byte confirmation the connecting side sends on the temporary
	 * conversation; the accepting side waits for a packet there but does not inspect its contents.
	 */
	private static final int OK_READY = 50674385;

	/**
	 * Data, keepalive, ack and resend conversations. The accepting side allocates them as key,
	 * key+1, key+2, key+3, and the connecting side adopts whatever four keys the reply carries.
	 */
	NodeLinkConversation conversation, conversationKeepalive, conversationAck, conversationResend;

	/**
	 * Background readers and writers wait timeout / retriesBeforeTimeout per attempt; with the
	 * default reconnect timeout that is 180000 / 5 = 36000 ms. KeepaliveReader alone waits the
	 * full timeout.
	 */
	long timeoutInitial = DEFAULT_INITIAL_TIMEOUT;
	long timeout = DEFAULT_RECONNECT_TIMEOUT;
	int retriesBeforeTimeout = 5;
	int maxDataPerWrite = DEFAULT_MAX_DATA_PER_WRITE;
	int maxUnackedData = DEFAULT_MAX_UNACKED_DATA;
	int bufferSize = DEFAULT_BUFFER_SIZE;
	int unackedSpace = maxUnackedData;
	/**
	 * Holds maxUnackedData permits. writeDataPacket acquires each new packet's length and
	 * AckReader releases the amount newly acked, so new data in flight never exceeds
	 * maxUnackedData bytes.
	 */
	private UnqueuedSemaphore writeRestrictor = new UnqueuedSemaphore(maxUnackedData);
	/**
	 * written is the stream offset of the next new byte, writtenAcked the highest cumulative ack
	 * received and writtenValid the highest contiguous-valid offset the peer has confirmed, up to
	 * which histy has been skipped.
	 */
	long written = 0;
	long writtenAcked = 0;
	long writtenValid = 0;
	long historyAcked = 0;
	/**
	 * received is the furthest stream offset seen on the data conversation; receivedValid is the
	 * highest contiguous offset reported by the incoming buffer. Both are sent back in every data
	 * ack.
	 */
	long received = 0;
	long receivedValid = 0;
	long lastAck = 0;
	/**
	 * resend_WAIT is notified when ResendReader installs a new resendFirst; normal_WAIT is
	 * notified when a replay finishes so PacketWriter can resume.
	 */
	Object resend_WAIT = new Object();
	Object normal_WAIT = new Object();
	/**
	 * histy keeps sent payload from writtenValid onward; resendFirst, when non-null, is a stream
	 * over it starting at the offset the peer asked to be resent.
	 */
	HistoryBuffer histy = new HistoryBuffer();
	HistoryBuffer.HistoryInputStream resendFirst = null;
	/**
	 * The application's OutputStream; PacketWriter is its only consumer.
	 */
	private ContinuousByteOutputStream bufout = new ContinuousByteOutputStream(DEFAULT_BUFFER_SIZE);
	/**
	 * Configured by setBandwidthLimit and only fed write timings when the fixed-bandwidth-limiting
	 * switch is on.
	 */
	private FixedBandwidthLimiter fbl = new FixedBandwidthLimiter();
	/**
	 * Holds the flow controller while flow control is switched off so it can be restored with its
	 * state by setUseFlowControl(true).
	 */
	private NodeLinkFlowController benchedFlow;

	/**
	 * Switches are checked in order, so the high-granularity controller wins over the improved
	 * one, and only when neither is set does USE_BANDWIDTH_EDGE_FINDING choose between the
	 * remaining two.
	 */
	private NodeLinkFlowController createFlowController() {
		if (Switches.SH_nlBefUseHighGranularityLimiter) {
			return new NodeLinkBEFController3();
		} else if (Switches.SH_nlBefUseImprovedGranularityLimiter) {
			return new NodeLinkBEFController2();
		} else {
			if (USE_BANDWIDTH_EDGE_FINDING) {
				return new NodeLinkBEFController();
			} else {
				return new NodeLinkLatencyLossController();
			}
		}
	}

	private NodeLinkFlowController flow;
	private HoleyBigBuffer bufin;

	long getReconnectTimeoutMs() {
		return timeout;
	}

	/**
	 * Takes the newest last-seen time across all four conversations: with last-seen values 1000,
	 * 1500, 1200 and 900 and a clock of 2000, the result is 500 ms.
	 */
	long getTimeSinceIncomingData() {
		final long max1 = Math.max(QuietManager.get().lastSeen(conversation),
				QuietManager.get().lastSeen(conversationKeepalive));
		final long max2 = Math.max(QuietManager.get().lastSeen(conversationAck),
				QuietManager.get().lastSeen(conversationResend));
		final long max = Math.max(max1, max2);
		return SafeClock.currentTimeMillis() - max;
	}

	/**
	 * Removes all four conversations from QuietManager's last-seen tracking.
	 */
	public void removeFromQuietManager() {
		QuietManager.get().clearSeen(conversation);
		QuietManager.get().clearSeen(conversationKeepalive);
		QuietManager.get().clearSeen(conversationAck);
		QuietManager.get().clearSeen(conversationResend);
	}

	public void clearReadRate() {
		bufin.clearMaxReadRate();
	}

	NodeLinkStats stats = new NodeLinkStats();

	/**
	 * Refreshes and returns the same stats instance each time rather than a snapshot, so callers
	 * see later updates through it.
	 */
	public NodeLinkStats getStats() {
		stats.sent = written;
		stats.received = received;
		stats.currentTime = System.currentTimeMillis();
		if (bufin != null) {
			stats.maxReadRateKB = bufin.getMaxReadRate();
		}
		return stats;
	}

	/**
	 * Used only by the connecting side after copying the remote's limits into the static defaults.
	 * The old incoming buffer is closed and a new semaphore, incoming buffer and outgoing buffer
	 * are built from those defaults. It must run before startStreams, because AckReader and
	 * PacketWriter capture writeRestrictor when they are constructed.
	 */
	private void recreateBuffersFromRemoteSpecification() {
		if (VERBOSE_BUFFERS) {
			System.out.println(
					"[NodeLink] Recreating buffers from remote spec [mxua=" + DEFAULT_MAX_UNACKED_DATA + "] mxwr="
							+ DEFAULT_MAX_DATA_PER_WRITE + " bfsz=" + DEFAULT_BUFFER_SIZE);
		}
		maxDataPerWrite = DEFAULT_MAX_DATA_PER_WRITE;
		maxUnackedData = DEFAULT_MAX_UNACKED_DATA;
		bufferSize = DEFAULT_BUFFER_SIZE;
		try {
			bufin.setClosed();
		} catch (final Exception e) {
		}
		writeRestrictor = null;
		bufin = null;
		bufout = null;
		writeRestrictor = new UnqueuedSemaphore(maxUnackedData);
		bufin = new HoleyBigBuffer(this, parw.getMinPacketsToRetain(), bufferSize, postfix);
		bufout = new ContinuousByteOutputStream(DEFAULT_MAX_DATA_PER_WRITE);
	}

	/**
	 * postfixMain is the current time in milliseconds modulo 1000000; postfix adds a friendly name
	 * in angle brackets. Thread names take postfix at startStreams, so a later rename does not
	 * rename running threads.
	 */
	String postfixMain = "NL" + (System.currentTimeMillis()) % 1000000L;
	String postfix = postfixMain + " <>";

	public String getSimpleID() {
		return postfixMain;
	}

	public String getConnectionID() {
		return postfix;
	}

	/**
	 * Changes only the postfix used in logs, traces and toString from now on.
	 */
	public void setFriendlyName(String name) {
		this.postfix = postfixMain + " <" + name + ">";
		if (VERBOSE_POSTFIX_ID) {
			System.out.println("[NodeLink] NL renamed " + this);
		}
	}

	Object dead_LOCK = new Object();
	boolean dead = false;
	boolean amclient = false;
	/**
	 * acks and infos are queues drained by AckWriter, with infos sent first; resends is drained by
	 * ResendWriter.
	 */
	BlockingObjectInputStream acks = new BlockingObjectInputStream();
	BlockingObjectInputStream infos = new BlockingObjectInputStream();

	BlockingObjectInputStream resends = new BlockingObjectInputStream();
	/**
	 * Local minus remote time at handshake, for example 10000 locally against 9700 remotely gives
	 * 300; it is only stored and printed.
	 */
	long clock_skew = 0;
	byte[] empty_packet = new byte[8];
	/**
	 * Starts at our own version and is overwritten from the handshake; an empty reply from the
	 * accepting side sets it to 1.
	 */
	int REMOTE_PROTOCOL_VERSION = PROTOCOL_VERSION;

	/**
	 * Time-derived base for session keys: milliseconds ending in 4321 give 43210000. Being a
	 * multiple of 10000 keeps every session key's last digit at 0.
	 */
	public static int MACHID = (int) (System.currentTimeMillis() % 10000L) * 10000;

	static {
		System.out.println("[NL MachID] " + MACHID);
	}

	static Object keys_LOCK = new Object();

	/**
	 * keys step by 10 from MACHID, so a session's four conversations end in digits 0 to 3 and its
	 * keepalive ends in 1, which the orphan listener relies on. trkeys is the time modulo 1000000,
	 * multiplied by 100 plus 9, so temporary response keys end in 9 as they step by 10.
	 */
	static int keys = MACHID;
	static int trkeys = (int) (System.currentTimeMillis() % 1000000L);

	/**
	 * Reads the counter without taking keys_LOCK.
	 */
	public static int peekNextSessionKey() {
		return keys;
	}

	static {
		trkeys *= 100;
		trkeys += 9;
	}

	/**
	 * Returns the current key and advances by 10 under keys_LOCK; passing 2000000000 resets the
	 * counter to 0.
	 */
	private static int nextSessionKey() {
		int next;
		synchronized (keys_LOCK) {
			next = keys;
			keys += 10;
			if (keys > 2000000000) {
				keys = 0;
			}
		}
		return next;
	}

	public int getConversation() {
		return conversation.key;
	}

	/**
	 * Same stepping and reset as nextSessionKey but on the separate temporary-response counter.
	 */
	private static int nextTempResponseKey() {
		int next;
		synchronized (keys_LOCK) {
			next = trkeys;
			trkeys += 10;
			if (trkeys > 2000000000) {
				trkeys = 0;
			}
		}
		return next;
	}

	/**
	 * Reports the transport's class name and remote identifier, marking proxied links;
	 * "NoTransport" when the node has none for the target, "UnknownTransport" on any exception.
	 */
	public String getTransportInfo() {
		try {
			final Transport t = me.getTransportForNode(target);
			if (t == null) {
				return "NoTransport";
			} else {
				if (isProxiedConnection()) {
					return t.getClass().getName() + " (proxied) / " + getHumanReadableTransportSpecificRemoteIdentifier();
				} else {
					return t.getClass().getName() + " / " + getHumanReadableTransportSpecificRemoteIdentifier();
				}
			}
		} catch (final Exception x) {
			return "UnknownTransport";
		}
	}

	/**
	 * Strips the leading slash that InetAddress string forms carry; a null identifier is returned
	 * as null.
	 */
	public String getHumanReadableTransportSpecificRemoteIdentifier() throws Exception {
		final Transport t = me.getTransportForNode(target);
		String ipAddress = t.getHumanReadableTransportIdentifierFor(target);
		if (ipAddress != null && ipAddress.startsWith("/")) {
			ipAddress = ipAddress.substring(1);
		}
		return ipAddress;
	}

	public Node getTargetNode() {
		return target;
	}

	public Node getMyNode() {
		return me;
	}

	NodeLink terminateInTandem;

	/**
	 * Links both objects to each other. channelDied on either calls stopSymbiotic on the other,
	 * whose own channelDied then finds the first already dead and returns, so the pairing cannot
	 * loop.
	 */
	public void terminateInTandem(NodeLink nl) {
		if (nl == null) {
			return;
		}
		nl.terminateInTandem = this;
		terminateInTandem = nl;
	}

	public NodeLink getNodeLinkToTerminateInTandem() {
		return terminateInTandem;
	}

	Object flowChange_LOCK = new Object();

	/**
	 * Moves the controller between flow and benchedFlow under flowChange_LOCK; repeating the
	 * current setting changes nothing. Threads copy flow into a local before use because it can
	 * become null at any time.
	 */
	public void setUseFlowControl(boolean b) {
		synchronized (flowChange_LOCK) {
			if (b) {
				if (flow == null) {
					flow = benchedFlow;
					benchedFlow = null;
				}
			} else {
				if (flow != null) {
					benchedFlow = flow;
					flow = null;
				}
			}
		}
	}

	public boolean isUsingFlowControl() {
		return flow != null;
	}

	public void setLowLatencyRequired(boolean b) {
	}

	/**
	 * Requires flow control to be on; flow is null otherwise.
	 */
	public double getCurrentFlowRateKB() {
		return flow.getRateKbPerSec();
	}

	public void setFlexibleBandwidth() {
	}

	public void setFixedBandwidth(double kbps) {
	}

	/**
	 * Moves this link onto the transport of nl in lockstep with the peer. At each of three sync
	 * points, each side writes an int to tout and reads one from tin. The sync points are initial,
	 * after nl is cleared and its node has settled, and after the swap. The orphan listener is
	 * removed meanwhile, so packets arriving for nl's closed conversations do not trigger FINISHED
	 * replies. It returns false on stream failure.
	 */
	public boolean replaceTransportWithTransportFrom(final NodeLink nl, final InputStream tin,
			final OutputStream tout, final int fwdID, final boolean useFlowControl) {
		me.setOrphanPacketListener(null);
		nl.getMyNode().setOrphanPacketListener(null);
		try {

			System.out.println("[NL Transport Replace] Synchronising...");
			System.out.println("[NL Transport Replace] NL to keep is " + this);
			System.out.println("[NL Transport Replace] Pulling transport into " + this + " from " + nl);

			System.out.println("[NL Transport Replace] Initial Sync");
			DataUtils.writeInt(tout, 0);
			tout.flush();
			DataUtils.readInt(tin);

			boolean success;
			try {
				System.out.println("[NL Transport Replace] Replacing transport");
				if (Switches.SH_1468_nlQuietManagerDisableOnSwitch) {
					System.out.println("[NL Transport Replace] Disabling QuietManager temporarily");
					QuietManager.disableGloballyFor(45000L);
				} else {
					System.out.println("[NL Transport Replace] Leaving QuietManager live during switch");
				}
				// The node pair is captured before clearNodeAndStop, because that call replaces
				// nl's own node with a fresh one.
				final Node copyhome = nl.getMyNode();
				final Node copytarget = nl.getTargetNode();
				System.out.println("[NL Transport Replace] Clearing");
				try {
					nl.clearNodeAndStop(
							"closing shell to replace transport with " + nl.getTransportInfo());
				} catch (final Throwable t) {
					t.printStackTrace();
				}
				copyhome.waitUntilNoPacketsFor(600, null, 2 * 60000L);
				DataUtils.writeInt(tout, 0);
				tout.flush();
				DataUtils.readInt(tin);

				System.out.println("[NL Transport Replace] Pre Switch Sync");
				this.setUseFlowControl(useFlowControl);
				if (useFlowControl) {
					this.setLowLatencyRequired(true);
				}
				getMyNode().swapTransportForNode(getTargetNode(), copyhome, copytarget, fwdID);
				System.out.println("[NL Transport Replace] Post Switch");

				System.out.println("[NL Transport Replace] Replaced, shutting down old");
				// The replacement inherits nl's statistics object; the old link optionally gets a
				// fresh one so the two do not share it.
				stats = nl.stats;
				if (Switches.SH_1468_clearOldNlStatsOnTransportSwitch) {
					nl.stats = new NodeLinkStats();
				}
				if (Switches.SH_1468_suppressTemporaryShellNlFailurePrintouts) {
					nl.suppressErrorPrintouts = true;
				}

				success = true;
			} catch (final Exception x) {
				x.printStackTrace();
				success = false;
			}
			System.out.println("[NL Transport Replace] Resynchronising...");
			// The final sync runs even when the switch failed, so the peer is not left blocked
			// reading tin.
			DataUtils.writeInt(tout, 1);
			tout.flush();
			DataUtils.readInt(tin);
			System.out
					.println("[NL Transport Replace] Done (" + (success ? "Successful" : "Failed") + ")");
			me.setOrphanPacketListener(ORPHANS);
			return success;

		} catch (final IOException x) {
			x.printStackTrace();
			me.setOrphanPacketListener(ORPHANS);
			return false;
		}
	}

	/**
	 * The shorter constructors fill in NEW_CHANNEL_GROUP, the default timeouts and no flow
	 * control, no verification and no continuous connect request as needed.
	 */
	public NodeLink(Node home, Node remote) throws Exception {
		this(home, remote, false, false);
	}

	public NodeLink(Node home, Node remote, boolean flowControlled, boolean verifyConnection)
			throws Exception {
		this(home, remote, NEW_CHANNEL_GROUP, DEFAULT_INITIAL_TIMEOUT, DEFAULT_RECONNECT_TIMEOUT,
				flowControlled, verifyConnection);
	}

	public NodeLink(Node home, Node remote, int initialTimeout, long reconnectTimeout)
			throws Exception {
		this(home, remote, initialTimeout, reconnectTimeout, false, false);
	}

	public NodeLink(Node home, Node remote, int initialTimeout, long reconnectTimeout,
			boolean flowControlled, boolean verifyConnection) throws Exception {
		this(home, remote, NEW_CHANNEL_GROUP, initialTimeout, reconnectTimeout, flowControlled,
				verifyConnection);
	}

	public NodeLink(Node home, Node remote, int initialTimeout, long reconnectTimeout,
			boolean flowControlled, boolean verifyConnection, boolean sendContinuousConnectRequest) throws Exception {
		this(home, remote, NEW_CHANNEL_GROUP, initialTimeout, reconnectTimeout, flowControlled,
				verifyConnection, sendContinuousConnectRequest);
	}

	public NodeLink(Node home, Node remote, int generalGroup, int initialTimeout, long reconnectTimeout)
			throws Exception {
		this(home, remote, generalGroup, initialTimeout, reconnectTimeout, false, false);
	}

	public NodeLink(Node home, Node remote, int generalGroup, final int initialTimeout,
			final long reconnectTimeout, final boolean flowControlled, final boolean verifyConnection)
					throws Exception {
		this(home, remote, generalGroup, initialTimeout, reconnectTimeout, flowControlled,
				verifyConnection, false);
	}

	// Connecting side: sends a connection request on the general group and waits for the response
	public NodeLink(Node home, Node remote, int generalGroup, final int initialTimeout,
			final long reconnectTimeout, final boolean flowControlled, final boolean verifyConnection,
			final boolean sendContinuousConnectRequest) throws Exception {
		if (VERBOSE_POSTFIX_ID) {
			System.out.println("[NodeLink] new connection " + postfix);
		}
		home.setNoRetryOnBrokenTransport(false);
		flow = createFlowController();
		setUseFlowControl(flowControlled);
		// The incoming buffer is created before the handshake so the no-reply path has something
		// to close.
		bufin = new HoleyBigBuffer(this, parw.getMinPacketsToRetain(), DEFAULT_BUFFER_SIZE, postfix);
		timeoutInitial = initialTimeout;
		timeout = reconnectTimeout;
		amclient = true;
		me = home;
		me.setOrphanPacketListener(ORPHANS);

		// The reply comes back on a temporary key ending in 9, outside the digits used by session
		// keys.
		final NodeLinkConversation tempConversation = new NodeLinkConversation(nextTempResponseKey());
		this.conversation = tempConversation;
		// Request layout: local UID string, temporary reply key, protocol version, local time in
		// milliseconds, matching the reads in the accepting constructor.
		final ByteArrayOutputStream bout = new ByteArrayOutputStream();
		DataUtils.writeString(bout, home.getUID());
		DataUtils.writeInt(bout, tempConversation.key);
		DataUtils.writeInt(bout, PROTOCOL_VERSION);
		DataUtils.writeLong(bout, System.currentTimeMillis());

		me.setConversationOpen(tempConversation);
		final NodeLinkConversation GROUP_NEW_CONV = new NodeLinkConversation(generalGroup);

		ContinuousConnectThread cct = null;
		// When a continuous request is asked for, a thread repeats it every 150 ms; the finally
		// block stops that thread whether a reply arrived, timed out or threw.
		if (sendContinuousConnectRequest) {
			cct = new ContinuousConnectThread(bout, remote, GROUP_NEW_CONV);
			cct.start();
		} else {
			home.sendToSpecific(bout.toByteArray(), remote, GROUP_NEW_CONV, timeoutInitial);
		}
		final byte[] p;
		try {
			p = home.nextPacketFromSpecific(tempConversation, timeoutInitial, null);
		} finally {
			if (sendContinuousConnectRequest) {
				cct.die();
			}
		}

		// No reply within the initial timeout: the buffer and temporary conversation are closed
		// and NoResponseException is thrown.
		if (p == null) {
			try {
				bufin.setClosed();
			} catch (final Throwable e) {
			}
			try {
				home.setConversationClosed(tempConversation);
			} catch (final Throwable e) {
			}
			throw new NoResponseException("No one is responding");
		} else {
			// An empty reply is taken as a version-1 peer: zero clock skew and no limits or keys
			// are read.
			if (p.length == 0) {
				REMOTE_PROTOCOL_VERSION = 1;
				clock_skew = 0;
			} else {
				final ByteArrayInputStream bin = new ByteArrayInputStream(p);
				REMOTE_PROTOCOL_VERSION = DataUtils.readInt(bin);
				setRemoteClock(DataUtils.readLong(bin));
				// Reply layout from version 3: max unacked, an ignored int, max per write, buffer
				// size, then the four conversation keys. Non-positive limits keep the current
				// defaults. Accepted values are written to the static defaults, so later links in
				// the process inherit them too.
				if (REMOTE_PROTOCOL_VERSION >= 3) {
					final int remoteMaxUnacked = DataUtils.readInt(bin);
					DataUtils.readInt(bin);
					final int remoteMaxPerWrite = DataUtils.readInt(bin);
					final int remoteBufferSize = DataUtils.readInt(bin);
					if (remoteMaxUnacked > 0) {
						DEFAULT_MAX_UNACKED_DATA = remoteMaxUnacked;
					}
					if (remoteMaxPerWrite > 0) {
						DEFAULT_MAX_DATA_PER_WRITE = Math.min(remoteMaxPerWrite, MAX_DATA_PER_WRITE_LIMIT);
					}
					if (remoteBufferSize > 0) {
						DEFAULT_BUFFER_SIZE = remoteBufferSize;
					}
					recreateBuffersFromRemoteSpecification();

					conversation = new NodeLinkConversation(DataUtils.readInt(bin));
					conversationKeepalive = new NodeLinkConversation(DataUtils.readInt(bin));
					conversationAck = new NodeLinkConversation(DataUtils.readInt(bin));
					conversationResend = new NodeLinkConversation(DataUtils.readInt(bin));

					home.setConversationOpen(conversation);
					home.setConversationOpen(conversationKeepalive);
					home.setConversationOpen(conversationAck);
					home.setConversationOpen(conversationResend);

					final byte[] b = new byte[4];
					ByteArrayUtils.writeInt(b, 0, OK_READY);
					// Flow-controlled transports get the confirmation four times, 150 ms apart;
					// the accepting side consumes one and the extras land on a closed
					// conversation.
					if (flowControlled) {
						home.sendToSpecific(b, remote, tempConversation, timeoutInitial);
						Thread.sleep(150L);
						home.sendToSpecific(b, remote, tempConversation, timeoutInitial);
						Thread.sleep(150L);
						home.sendToSpecific(b, remote, tempConversation, timeoutInitial);
						Thread.sleep(150L);
						home.sendToSpecific(b, remote, tempConversation, timeoutInitial);
					} else {
						home.sendToSpecific(b, remote, tempConversation, timeoutInitial);
					}
				}
			}
			// Leftover copies of the confirmation now arrive as orphans, and the orphan listener
			// ignores them because the key ends in 9.
			home.setConversationClosed(tempConversation);
			target = remote;
			// The optional loss test and rate estimate run in the same order on both sides,
			// because each side's measuring thread reads what the peer sends on the data
			// conversation at the same time.
			if (flowControlled) {
				if (verifyConnection) {
					checkPacketLoss();
				}
				if (Switches.SH_estimateUdpBandwidthOnConnect) {
					final int rate = estimateUdpBandwidth();
					flow.setInitialRateKbPerSec(rate);
				}
			}
			stats.sessionStarted = System.currentTimeMillis();
			// Threads start only after the conversations are fixed and any remote-driven buffers
			// are recreated.
			startStreams();
		}
	}

	/**
	 * Sends 10 bursts of 50 full-size packets tagged 22 with 25 ms between bursts, then one tagged
	 * 33 after 300 ms; the returned rate is what the helper thread measured from the peer's
	 * identical burst. Sends use a 1 ms timeout.
	 */
	private int estimateUdpBandwidth() throws Exception {
		final PacketRateTestThread prt = new PacketRateTestThread();
		prt.start();
		final byte[] dat = new byte[DEFAULT_MAX_FLOW_CONTROLLED_PACKET_SIZE];
		ByteArrayUtils.writeInt(dat, 0, 22);
		for (int i = 0; i < 10; i++) {
			for (int p = 0; p < 50; p++) {
				me.sendToSpecific(dat, target, conversation, 1L);
			}
			Thread.sleep(25L);
		}
		Thread.sleep(300L);
		ByteArrayUtils.writeInt(dat, 0, 33);
		me.sendToSpecific(dat, target, conversation, 1L);
		prt.join();
		return prt.kbsec;
	}

	class PacketRateTestThread extends Thread {
		int kbsec = 0;

		/**
		 * Times the span from the first to the last packet tagged 22 and ends on one tagged 33.
		 * For 500 packets of 420 bytes over 250 ms, kb is 205.08 and the rate 820 KB/s. A 2-second
		 * gap, or a 33 before any 22, leaves diffMs at 0 and the rate at 0.
		 */
		@Override
		public void run() {
			long starttime = -1;
			long endtime = -1;
			long diffMs = 0;
			int packetCount = 0;
			int plen = DEFAULT_MAX_FLOW_CONTROLLED_PACKET_SIZE;
			while (true) {
				final byte[] dat = me.nextPacketFromSpecific(conversation, 2000L);
				if (dat == null) {
					break;
				} else {
					final int type = ByteArrayUtils.readInt(dat, 0);
					if (type == 22) {
						if (starttime == -1) {
							starttime = System.nanoTime();
						}
						endtime = System.nanoTime();
						packetCount++;
						plen = dat.length;
					}
					if (type == 33) {
						if (starttime != -1) {
							diffMs = (endtime - starttime) / 1000000L;
						} else {
							diffMs = 0;
						}
						break;
					}
				}
			}
			final double secs = diffMs / 1000.0;
			final double kb = (double) packetCount * (double) plen / 1024.0;
			kbsec = secs > 0 ? (int) (kb / secs) : 0;
			System.out.println("[NodeLink] Packet rate report:");
			System.out.println("[NodeLink] -- diffms: " + diffMs);
			System.out.println("[NodeLink] -- packets: " + packetCount);
			System.out.println("[NodeLink] -- kbsec: " + kbsec);
		}
	}

	/**
	 * With defaults, 15000 ms at 10 packets per second gives 150 five-byte numbered packets 100 ms
	 * apart. The test fails with HighPacketLossException if the peer's stream delivered fewer than
	 * half in sequence. The simulate-failure flag stops after the first send.
	 */
	private void checkPacketLoss() throws Exception {
		System.out.println("[NodeLink] Checking packet loss on UDP connection");
		if (PACKET_LOSS_DEBUG_TIME_SECS != 0) {
			packet_loss_time = PACKET_LOSS_DEBUG_TIME_SECS * 1000;
		}
		final int packet_loss_packets = (packet_loss_time / 1000) * packet_loss_packets_per_sec;
		System.out.println("[NodeLink] Checking packet loss, will run for " + packet_loss_time
				+ "ms, covering " + packet_loss_packets + " packets");
		final byte[] dat = new byte[5];
		final int packets = packet_loss_packets;
		final long total_T = packet_loss_time;
		final long packet_T = total_T / packets;
		final PacketLossTestThread plt = new PacketLossTestThread(packet_loss_packets);
		plt.start();
		for (int i = 0; i < packets; i++) {
			ByteArrayUtils.writeInt(dat, 0, i);
			me.sendToSpecific(dat, target, conversation, 1L);
			if (PACKET_LOSS_SIMULATE_FAILURE) {
				break;
			}
			try {
				Thread.sleep(packet_T);
			} catch (final Throwable e) {
			}
		}
		plt.join();
		if (plt.received < packet_loss_packets / 2) {
			throw new HighPacketLossException(
					"[NodeLink] Too much packet loss in network connection (likely firewall blocking)");
		}
	}

	int packet_loss_time = 15000;
	int packet_loss_packets_per_sec = 10;

	class PacketLossTestThread extends Thread {
		int expected_packets;

		public PacketLossTestThread(final int expected_packets) {
			this.expected_packets = expected_packets;
		}

		int outOfSeq = 0;
		int missed = 0;
		int received = 0;
		int expected = 0;

		/**
		 * Listens for the test time plus 3 s, each wait bounded by 4 s or the time left. A number
		 * below expected counts as out of sequence, equal counts as received, and higher adds the
		 * gap to missed without counting that packet as received. Expecting 5 and getting 7 adds 2
		 * to missed and sets expected to 8.
		 */
		@Override
		public void run() {
			final long overall = packet_loss_time + 3000;
			final long T = System.currentTimeMillis() + overall;
			while (System.currentTimeMillis() < T) {
				final byte[] dat = me.nextPacketFromSpecific(conversation,
						Math.min(T - System.currentTimeMillis(), 4000L));
				if (dat == null) {
					System.out.println("[NodeLink] MISSING packet on loss test (timed out)");
				} else {
					if (dat.length != 5) {
						System.out.println("[NodeLink] BAD packet on loss test: len=" + dat.length);
					} else {
						final int packet = ByteArrayUtils.readInt(dat, 0);
						System.out.println("[NodeLink] loss test packet: " + packet);
						if (packet < expected) {
							outOfSeq++;
						} else if (packet == expected) {
							received++;
						} else if (packet > expected) {
							missed += (packet - expected);
						}
						expected = packet + 1;
					}
				}
				if (received == expected_packets) {
					break;
				}
			}
			System.out.println("[NodeLink] Packet loss report:");
			System.out.println("[NodeLink] -- received: " + received + "/" + expected_packets);
			System.out.println("[NodeLink] -- missed: " + missed);
			System.out.println("[NodeLink] -- out of sequence (old): " + outOfSeq);
		}
	}

	// Accepting side: waits for a connection request on the general group
	public NodeLink(Node home) throws Exception {
		this(home, false, false);
	}

	public NodeLink(Node home, boolean flowControlled, boolean verifyConnection) throws Exception {
		this(home, NEW_CHANNEL_GROUP, DEFAULT_INITIAL_TIMEOUT, DEFAULT_RECONNECT_TIMEOUT,
				flowControlled, verifyConnection);
	}

	public NodeLink(Node home, int initialTimeout, long reconnectTimeout) throws Exception {
		this(home, initialTimeout, reconnectTimeout, false, false);
	}

	public NodeLink(Node home, int initialTimeout, long reconnectTimeout, boolean flowControlled,
			boolean verifyConnection) throws Exception {
		this(home, NEW_CHANNEL_GROUP, initialTimeout, reconnectTimeout, flowControlled,
				verifyConnection);
	}

	/**
	 * Waits on the general group for one request, with the initial timeout plus 5 s as the second
	 * bound, and throws NoResponseException when none comes.
	 */
	public NodeLink(Node home, int generalGroup, int initialTimeout, long reconnectTimeout,
			boolean flowControlled, boolean verifyConnection) throws Exception {

		home.setNoRetryOnBrokenTransport(false);

		flow = createFlowController();
		setUseFlowControl(flowControlled);
		timeoutInitial = initialTimeout;

		timeout = reconnectTimeout;

		me = home;
		me.setOrphanPacketListener(ORPHANS);

		final byte[] p = home.nextSinglePacketFromSpecific(new NodeLinkConversation(generalGroup),
				timeoutInitial, timeoutInitial + 5000L, null);

		if (p == null) {
			throw new NoResponseException("No one is responding");
		} else {

			bufin = new HoleyBigBuffer(this, parw.getMinPacketsToRetain(), DEFAULT_BUFFER_SIZE, postfix);

			if (VERBOSE_POSTFIX_ID) {
				System.out.println("[NodeLink] new connection " + postfix);
			}

			final ByteArrayInputStream bin = new ByteArrayInputStream(p);

			// The remote UID string, read with a length argument of 100000, becomes the target
			// node.
			target = new Node(DataUtils.readNString(bin, 100000));
			System.out.println("[NodeLink] NL Server response target is " + target);

			final NodeLinkConversation respondOnConversation = new NodeLinkConversation(
					DataUtils.readInt(bin));
			REMOTE_PROTOCOL_VERSION = DataUtils.readInt(bin);
			if (REMOTE_PROTOCOL_VERSION >= 2) {
				setRemoteClock(DataUtils.readLong(bin));
			}

			// Session keys are allocated here as a block of four consecutive values from
			// nextSessionKey.
			conversation = new NodeLinkConversation(nextSessionKey());
			conversationKeepalive = new NodeLinkConversation(conversation.key + 1);
			conversationAck = new NodeLinkConversation(conversation.key + 2);
			conversationResend = new NodeLinkConversation(conversation.key + 3);

			me.setConversationOpen(conversation);
			me.setConversationOpen(conversationKeepalive);
			me.setConversationOpen(conversationAck);
			me.setConversationOpen(conversationResend);

			// Reply layout matches what the connecting side reads: version, local time, limits
			// with -1 in the unused slot, then the four keys.
			final ByteArrayOutputStream bout = new ByteArrayOutputStream();
			DataUtils.writeInt(bout, PROTOCOL_VERSION);
			DataUtils.writeLong(bout, System.currentTimeMillis());
			DataUtils.writeInt(bout, DEFAULT_MAX_UNACKED_DATA);
			DataUtils.writeInt(bout, -1);
			DataUtils.writeInt(bout, DEFAULT_MAX_DATA_PER_WRITE);
			DataUtils.writeInt(bout, DEFAULT_BUFFER_SIZE);

			DataUtils.writeInt(bout, conversation.key);
			DataUtils.writeInt(bout, conversationKeepalive.key);
			DataUtils.writeInt(bout, conversationAck.key);
			DataUtils.writeInt(bout, conversationResend.key);

			// The response conversation is opened with an expiry argument 15 s from now.
			me.setConversationOpen(respondOnConversation, System.currentTimeMillis() + 15000L);
			if (flowControlled) {
				me.sendToSpecific(bout.toByteArray(), target, respondOnConversation,
						timeoutInitial == INFINITE_TIMEOUT ? DEFAULT_INITIAL_TIMEOUT : timeoutInitial);
				Thread.sleep(150L);
				me.sendToSpecific(bout.toByteArray(), target, respondOnConversation,
						timeoutInitial == INFINITE_TIMEOUT ? DEFAULT_INITIAL_TIMEOUT : timeoutInitial);
				Thread.sleep(150L);
				me.sendToSpecific(bout.toByteArray(), target, respondOnConversation,
						timeoutInitial == INFINITE_TIMEOUT ? DEFAULT_INITIAL_TIMEOUT : timeoutInitial);
				Thread.sleep(150L);
				me.sendToSpecific(bout.toByteArray(), target, respondOnConversation,
						timeoutInitial == INFINITE_TIMEOUT ? DEFAULT_INITIAL_TIMEOUT : timeoutInitial);
			} else {
				me.sendToSpecific(bout.toByteArray(), target, respondOnConversation,
						timeoutInitial == INFINITE_TIMEOUT ? DEFAULT_INITIAL_TIMEOUT : timeoutInitial);
			}

			// Waits for the connecting side's confirmation but neither checks its content nor acts
			// on a timeout before closing the conversation.
			me.nextPacketFromSpecific(respondOnConversation,
					timeoutInitial == INFINITE_TIMEOUT ? DEFAULT_INITIAL_TIMEOUT : timeoutInitial, null);
			me.setConversationClosed(respondOnConversation);

			if (flowControlled) {
				if (verifyConnection) {
					checkPacketLoss();
				}
				if (Switches.SH_estimateUdpBandwidthOnConnect) {
					final int rate = estimateUdpBandwidth();
					flow.setInitialRateKbPerSec(rate);
				}
			}
			stats.sessionStarted = System.currentTimeMillis();
			startStreams();

		}
	}

	private void setRemoteClock(final long theirtime) {
		clock_skew = System.currentTimeMillis() - theirtime;
		if (VERBOSE_CLOCK_SKEW) {
			System.out.println("Clock skew is " + clock_skew + "ms");
		}
	}

	private byte[] getTimeBytes(long t) {
		final byte[] nowdat = new byte[8];
		ByteArrayUtils.writeLong(nowdat, 0, t);
		return nowdat;
	}

	/**
	 * Pass-throughs: with no argument they yield null, meaning no out-of-band names or data
	 * accompany the packet.
	 */
	private String[] getStandardOobNames() {
		return getStandardOobNames(null);
	}
	private String[] getStandardOobNames(String[] oobs) {
		return oobs;
	}
	private byte[][] getStandardOobDatas() {
		return getStandardOobDatas((byte[][]) null);
	}
	private byte[][] getStandardOobDatas(byte[][] oobs) {
		return oobs;
	}

	Object ooblisteners_LOCK = new Object();
	ArrayList ooblisteners = new ArrayList();

	public void addOutOfBandListener(final NodelinkOutOfBandListener l) {
		synchronized (ooblisteners_LOCK) {
			ooblisteners.add(l);
		}
	}

	public void removeOutOfBandListener(final NodelinkOutOfBandListener l) {
		synchronized (ooblisteners_LOCK) {
			ooblisteners.remove(l);
		}
	}

	/**
	 * Listeners run under ooblisteners_LOCK; an exception from one stops delivery to the rest for
	 * that call.
	 */
	@Override
	public void outOfBandData(final String key, final byte[] data) {
		synchronized (ooblisteners_LOCK) {
			try {
				for (int i = 0; i < ooblisteners.size(); i++) {
					final NodelinkOutOfBandListener listener = (NodelinkOutOfBandListener) ooblisteners.get(i);
					listener.outOfBandData(key, data);
				}
			} catch (final Exception e) {
			}
		}
	}

	/**
	 * <p>Sends unencrypted OOB data to the remote in a single attempt,
	 * ignoring any failure.</p>
	 */
	public void sendOutOfBandData_UnecryptedAsync(final String name, final byte[] data)
			throws Exception {
		// One attempt with the per-attempt timeout and a null payload, carrying the name and data
		// as out-of-band fields; failures are dropped.
		try {
			me.sendToSpecific(null, target, conversation, timeout / retriesBeforeTimeout, this,
					getStandardOobNames(new String[] { name }),
					getStandardOobDatas(new byte[][] { data }));
		} catch (final Exception e) {
		}
	}

	/**
	 * <p>Sends unencrypted OOB data to the remote, retrying until it is sent
	 * or the link is dead.</p>
	 */
	public void sendOutOfBandData_Unecrypted(final String name, final byte[] data) throws Exception {
		// Peers below version 2 get nothing and the call returns at once; otherwise it retries
		// until a send succeeds or the link dies.
		if (REMOTE_PROTOCOL_VERSION >= 2) {
			final InfiniteLoop il2 = new InfiniteLoop();
			while (!dead) {
				il2.LOOP();
				try {
					me.sendToSpecific(null, target, conversation, timeout / retriesBeforeTimeout, this,
							getStandardOobNames(new String[] { name }),
							getStandardOobDatas(new byte[][] { data }));
					break;
				} catch (final Exception e) {
				}
			}
		}
	}

	public InputStream getInputStream() {
		return bufin;
	}

	public OutputStream getOutputStream() {
		return bufout;
	}

	public void setBandwidthLimit(int kbPerSec) {
		fbl.setKBsec(kbPerSec);
	}

	public void setInitialRateKbPerSec(final int kbPerSec) {
		System.out.println("[NodeLink] Initial rate set to greater of " + kbPerSec);
		if (flow != null) {
			flow.setInitialRateKbPerSec(kbPerSec);
		}
	}

	//BANDWIDTH TRACKING
	double bwTotalBytes = 0;
	long bwLastPeriodStart = SafeClock.currentTimeMillis();
	double bwValidSize = 50000.0;
	double bwMaxKBpsProxied = 0;
	double bwMaxKBpsDirect = 0;

	/**
	 * Bytes accumulate until they exceed 50000, then the rate over the elapsed period is recorded
	 * as direct or proxied depending on flow control. Example: 51200 bytes over 0.5 s gives 100
	 * KB/s. Periods under 5 ms are not rated, but the counters still reset.
	 */
	private void trackBandwidth(final int bytesRead) {
		bwTotalBytes = bwTotalBytes + bytesRead;
		if (bwTotalBytes > bwValidSize) {
			final long now = SafeClock.currentTimeMillis();
			double secs = (double) (now - bwLastPeriodStart) / 1000.0;
			if (secs >= 0.005) {
				final double KBps = bwTotalBytes / 1024.0 / secs;
				if (isUsingFlowControl()) {
					if (KBps > bwMaxKBpsDirect) {
						bwMaxKBpsDirect = KBps;
						System.out.println(
								"NL connection max KBPS (direct) is now " + bwMaxKBpsDirect + " (" + secs + "s)");
					}
				} else {
					if (KBps > bwMaxKBpsProxied) {
						bwMaxKBpsProxied = KBps;
						System.out.println(
								"NL connection max KBPS (proxied) is now " + bwMaxKBpsProxied + " (" + secs + "s)");
					}
				}
			}
			bwTotalBytes = 0;
			bwLastPeriodStart = now;
		}
	}

	public int getMaxReadRateProxiedKBps() {
		return (int) bwMaxKBpsProxied;
	}

	public int getMaxReadRateDirectKBps() {
		return (int) bwMaxKBpsDirect;
	}

	/**
	 * Thread references are kept so channelDied can interrupt them.
	 */
	PacketWriter pw;
	PacketReader pr;
	KeepaliveReader kr;
	KeepaliveWriter kw;
	AckReader ar;
	AckWriter aw;
	ResendReader rr;
	ResendWriter rw;
	PacketResender rp;

	/**
	 * All nine threads run at maximum priority. The four conversations are then registered for
	 * quiet detection with either QuietManager or QuietListener, depending on the switch.
	 */
	private void startStreams() {
		pr = new PacketReader(postfix);
		pr.setPriority(Thread.MAX_PRIORITY);
		pr.start();
		pw = new PacketWriter(postfix);
		pw.setPriority(Thread.MAX_PRIORITY);
		pw.start();
		kr = new KeepaliveReader(postfix);
		kr.setPriority(Thread.MAX_PRIORITY);
		kr.start();
		kw = new KeepaliveWriter(postfix);
		kw.setPriority(Thread.MAX_PRIORITY);
		kw.start();
		ar = new AckReader(postfix);
		ar.setPriority(Thread.MAX_PRIORITY);
		ar.start();
		aw = new AckWriter(postfix);
		aw.setPriority(Thread.MAX_PRIORITY);
		aw.start();
		rr = new ResendReader(postfix);
		rr.setPriority(Thread.MAX_PRIORITY);
		rr.start();
		rw = new ResendWriter(postfix);
		rw.setPriority(Thread.MAX_PRIORITY);
		rw.start();
		rp = new PacketResender(postfix);
		rp.setPriority(Thread.MAX_PRIORITY);
		rp.start();

		if (Switches.SH_1468_nlUseQuietManager) {
			QuietManager.get().seen(conversation);
			QuietManager.get().seen(conversationKeepalive);
			QuietManager.get().seen(conversationResend);
			QuietManager.get().seen(conversationAck);
			QuietManager.get().registerNodeLink(this);
		} else {
			QuietListener.get().registerNodeLink(this, me);
		}
	}

	/**
	 * Set by linkOK on recovery and consumed by PacketReader, which then asks the sender to resend
	 * from the received offset.
	 */
	boolean requestResend = false;
	Object linkstatus_LOCK = new Object();
	boolean linkOK = true;
	long linkLastDown = 0;
	ArrayList linkListeners = new ArrayList();

	/**
	 * Copies the other link's listeners under its lock and then adds them under this one, so the
	 * two locks are never held together; listeners already present are skipped.
	 */
	public void addAllLinkStatusListenersFrom(final NodeLink nl) {
		final ArrayList copy = new ArrayList();
		synchronized (nl.linkstatus_LOCK) {
			copy.addAll(nl.linkListeners);
		}
		synchronized (linkstatus_LOCK) {
			for (int i = 0; i < copy.size(); i++) {
				final NodeLinkStatusListener listener = (NodeLinkStatusListener) copy.get(i);
				if (!linkListeners.contains(listener)) {
					linkListeners.add(listener);
				}
			}
		}
	}

	/**
	 * A new listener is told the current state at once (dead, OK or down); exceptions from that
	 * first call are swallowed.
	 */
	public void addLinkStatusListener(NodeLinkStatusListener l) {
		synchronized (linkstatus_LOCK) {
			linkListeners.add(l);
			try {
				if (dead) {
					l.linkDead(this, "Setting initial status");
				} else {
					if (linkOK) {
						l.linkOK(this);
					} else {
						l.linkDown(this, new Throwable("Setting initial status"));
					}
				}
			} catch (final Throwable e) {
			}
		}
	}

	/**
	 * Replaces the list instead of clearing it, so a loop already iterating the old list is
	 * unaffected.
	 */
	public void removeAllLinkStatusListeners() {
		synchronized (linkstatus_LOCK) {
			linkListeners = new ArrayList();
		}
	}

	public void removeLinkStatusListener(NodeLinkStatusListener l) {
		synchronized (linkstatus_LOCK) {
			linkListeners.remove(l);
		}
	}

	@Override
	public void transportLinkDown(final Throwable reason) {
		linkDown(reason);
	}

	@Override
	public void transportLinkOK() {
	}

	/**
	 * Only the OK-to-down transition acts: it counts a death, prints non-IO reasons and notifies
	 * listeners unless the link is already dead.
	 */
	public void linkDown(final Throwable reason) {
		synchronized (linkstatus_LOCK) {
			if (linkOK) {
				linkOK = false;
				System.out.println("LINK WENT DOWN " + this + " (" + reason + ") (dead=" + dead + ") (ll="
						+ linkListeners.size() + ")");
				stats.diedTimes++;
				if (reason != null && !(reason instanceof IOException)) {
					reason.printStackTrace();
				}
				linkLastDown = System.currentTimeMillis();
				if (!dead) {
					for (int i = 0; i < linkListeners.size(); i++) {
						final NodeLinkStatusListener l = (NodeLinkStatusListener) linkListeners.get(i);
						System.out.println("[NodeLink] Notifying " + i + " of " + linkListeners.size() + " = " + l);
						l.linkDown(this, reason);
					}
				}
			}
		}
	}

	/**
	 * Only the down-to-OK transition acts; it sets requestResend so data lost during the outage is
	 * requested again.
	 */
	public void linkOK() {
		synchronized (linkstatus_LOCK) {
			if (!linkOK) {
				linkOK = true;
				System.out.println("LINK OK " + this);
				requestResend = true;
				if (!dead) {
					for (int i = 0; i < linkListeners.size(); i++) {
						final NodeLinkStatusListener l = (NodeLinkStatusListener) linkListeners.get(i);
						l.linkOK(this);
					}
				}
			}
		}
	}

	class KeepaliveReader extends Thread {
		public KeepaliveReader(String postfix) {
			setName("KeepaliveReader-" + postfix);
		}

		/**
		 * Waits the full reconnect timeout for each keepalive and declares the channel dead on
		 * silence. A packet holds a status long and the sender's time. FINISHED closes gracefully.
		 * Any other status is passed to bufin.fyi, and the time is queued back as an RTT echo.
		 * Empty packets are ignored, and malformed ones are dropped by the inner catch.
		 */
		@Override
		public void run() {
			final InfiniteLoop il = new InfiniteLoop();
			try {
				while (!dead) {
					il.LOOP();
					if (VERBOSE_KEEPALIVE) {
						System.out.println("Keepalive received on " + postfix);
					}
					final byte[] p = me.nextPacketFromSpecific(conversationKeepalive, timeout, NodeLink.this);
					if (p == null) {
						if (VERBOSE_KEEPALIVE) {
							System.out.println(
									"Keepalive timed out on " + postfix + " marking NL as dead and exiting");
						}
						channelDied();
						if (Switches.SH_XXXX_nlBreakLoopOnChannelDied) {
							break;
						}
					} else if (p.length > 0) {
						if (Switches.SH_nlTrackMaxBandwidth) {
							trackBandwidth(p.length);
						}
						try {
							final long status = ByteArrayUtils.readLong(p, 0);
							if (status == FINISHED) {
								channelDied("Gracefully terminated from the remote side", true);
							} else {
								// echo the sender's timestamp back so it can measure the RTT
								final long rttEchoTime = ByteArrayUtils.readLong(p, 8);
								final byte[] packet = new byte[10];
								ByteArrayUtils.writeShort(packet, 0, RTT_ECHO);
								ByteArrayUtils.writeLong(packet, 2, rttEchoTime);
								acks.add(packet);
								if (VERBOSE_FYI) {
									System.out.println("[NL Keepalive] FYI received for " + status);
								}
								bufin.fyi(status);
							}
						} catch (final Exception e) {
						}
					}
				}
			} catch (final Throwable t) {
				if (Switches.SH_XXXX_nlSleepOnPacketTimeout) {
					try {
						Thread.sleep(100L);
					} catch (final Exception e) {
					}
				}
				t.printStackTrace();
				channelDied("KeepaliveReader thread died " + t, true);
			}
		}
	}

	//####################
	//WRITERS
	//####################
	class KeepaliveWriter extends Thread {
		public KeepaliveWriter(String postfix) {
			setName("KeepaliveWriter-" + postfix);
		}

		byte[] empty = new byte[16];

		/**
		 * Runs every 250 ms. It sends when the period has passed, or early when not resending,
		 * unvalidated bytes exist and FYI_WRITE_EVERY ms have passed since the last data write.
		 * Example: written 10000, writtenValid 8000 and 600 ms idle send an FYI of 10000.
		 * Otherwise the status is 0.
		 */
		@Override
		public void run() {
			long nextKeepalive = System.currentTimeMillis() - 100L;
			final InfiniteLoop il = new InfiniteLoop();
			while (!dead) {
				il.LOOP();
				try {
					final long notvalidated = written - writtenValid;
					long T = System.currentTimeMillis();
					if (VERBOSE_KEEPALIVE) {
						System.out.println("Checking for keepalive (" + T + " > " + nextKeepalive + ")");
					}
					if (T > nextKeepalive
							|| (!amResending && notvalidated > 0L && T > lastDataWritten + FYI_WRITE_EVERY)) {
						if (VERBOSE_KEEPALIVE) {
							System.out.println("Keepalive sent");
						}
						if (!amResending && notvalidated > 0L) {
							if (VERBOSE_FYI) {
								System.out.println("[NL Keepalive] FYI sent for " + written + " nv=" + notvalidated);
							}
							ByteArrayUtils.writeLong(empty, 0, written);
						} else {
							if (VERBOSE_FYI) {
								System.out.println(
										"[NL Keepalive] FYI sent for keepalive only (rs=" + amResending + ") nv=" + notvalidated);
							}
							ByteArrayUtils.writeLong(empty, 0, 0L);
						}
						ByteArrayUtils.writeLong(empty, 8, System.currentTimeMillis());
						me.sendToSpecific(empty, target, conversationKeepalive, timeout, NodeLink.this,
								getStandardOobNames(), getStandardOobDatas(), true);
					}
					T = System.currentTimeMillis();
					// The next deadline moves only once the current one has passed, using the
					// shorter period under flow control.
					if (T > nextKeepalive) {
						//wait for at least one keepalive period
						if (isUsingFlowControl()) {
							nextKeepalive = T + FLOW_RTT_ECHO_WRITE_EVERY;
						} else {
							nextKeepalive = T + KEEPALIVE_WRITE_EVERY;
						}
					}
					// A gap larger than one keepalive period between now and the deadline forces
					// an immediate keepalive, and a clock that fell behind lastDataWritten pulls
					// it back to now.
					if (FIX_SYSTEM_CLOCK_CHANGES) {
						if (Math.abs(T - nextKeepalive) > KEEPALIVE_WRITE_EVERY) {
							//system clock has swung more than a keepalive period - try to send keepalive as soon as possible
							nextKeepalive = T;
							System.out.println("System clock change, sending keepalive now");
						}
						if (T < lastDataWritten) {
							//system clock has gone back - reset fyi timeout to now
							lastDataWritten = T;
							System.out.println("System clock change, sending FYI now");
						}
					}
					if (!Switches.SH_XXXX_nlKeepaliveReaderConfidentSleep) {
						Thread.sleep(250L);
					}
				} catch (final Exception e) {
					channelDied();
				}
				if (Switches.SH_XXXX_nlKeepaliveReaderConfidentSleep) {
					try {
						Thread.sleep(250L);
					} catch (final Exception e) {
					}
				}
			}
		}
	}

	/**
	 * True while PacketResender replays history; PacketWriter waits and KeepaliveWriter sends no
	 * FYIs during that time.
	 */
	boolean amResending = false;
	long blockAllSendsUntilAckedBeyond = -1L;

	class ResendReader extends Thread {
		/**
		 * Remembers the ids of recently accepted resend requests, up to 500, so duplicates from
		 * the peer's retrying ResendWriter are ignored.
		 */
		Cache seen = new Cache("NodeLink", 500);

		public ResendReader(String postfix) {
			setName("ResendReader-" + postfix);
		}

		/**
		 * A resend packet holds a request id, a start offset, an end offset and an optional fourth
		 * long for the hole size (0 when the packet is 24 bytes). A start of -1 only tells the
		 * flow controller about loss. A new request replaces any replay in progress by pointing
		 * resendFirst at history from the start offset and waking PacketResender.
		 */
		@Override
		public void run() {
			try {
				final InfiniteLoop il = new InfiniteLoop();
				while (!dead) {
					il.LOOP();
					final byte[] p = me.nextPacketFromSpecific(conversationResend,
							timeout / retriesBeforeTimeout, NodeLink.this);
					if (p == null) {
						if (Switches.SH_XXXX_nlSleepOnPacketTimeout) {
							try {
								Thread.sleep(100L);
							} catch (final Exception e) {
							}
						}
					} else {
						linkOK();
						if (Switches.SH_nlTrackMaxBandwidth) {
							trackBandwidth(p.length);
						}
						final Long clock = new Long(ByteArrayUtils.readLong(p, 0));
						final long start = ByteArrayUtils.readLong(p, 8);
						if (start == -1) {
							// slowdown request
							final NodeLinkFlowController myflow = flow;
							if (myflow != null) {
								myflow.packetLossDetected(-1, -1);
							}
						} else {
							if (seen.getFromCache(clock) != null) {
								if (VERBOSE_RESEND) {
									System.out.println(
											"[NL Resend Reader] Disregarding resend request for " + start + " since seen " + clock + " before");
								}
							} else {
								if (VERBOSE_RESEND) {
									System.out.println(
											"[NL Resend Reader] Accepting new resend request for " + start + " c=" + clock);
								}
								seen.addToCache(clock, clock);
								final long end = ByteArrayUtils.readLong(p, 16);
								final long fyiHoleSize = p.length >= 32 ? ByteArrayUtils.readLong(p, 24) : 0L;

								final NodeLinkFlowController myflow = flow;
								if (myflow != null) {
									if (amResending) {
										myflow.packetLossDuringResendDetected(start, fyiHoleSize);
									} else {
										myflow.packetLossDetected(start, fyiHoleSize);
									}
								}

								if (VERBOSE_RESEND) {
									System.out.println("[NL Resend Reader] Trying to configure new resend for " + start
											+ " -> " + end + " (c=" + clock + ") (n=" + (end - start) + ")");
								}
								synchronized (resend_WAIT) {
									resendFirst = histy.getArrayFrom(start);
									resend_WAIT.notifyAll();
								}
							}
						}
					}
				}
			} catch (final OutOfMemoryError x) {
				System.out.println("NL out of memory in RReader");
			}
		}
	}

	class ResendWriter extends Thread {
		public ResendWriter(String postfix) {
			setName("ResendWriter-" + postfix);
		}

		/**
		 * Blocks for the next queued request and retries its send until it succeeds or the link
		 * dies.
		 */
		@Override
		public void run() {
			final InfiniteLoop il = new InfiniteLoop();
			while (!dead) {
				il.LOOP();
				byte[] pdat = null;
				try {
					pdat = (byte[]) resends.next();
				} catch (InterruptedException | IOException e) {
				}
				if (pdat != null) {
					final InfiniteLoop il2 = new InfiniteLoop();
					while (!dead) {
						il2.LOOP();
						try {
							me.sendToSpecific(pdat, target, conversationResend, timeout / retriesBeforeTimeout,
									NodeLink.this, getStandardOobNames(), getStandardOobDatas());
							break;
						} catch (final Exception e) {
						}
					}
				}
			}
		}

	}

	class AckWriter extends Thread {
		public AckWriter(String postfix) {
			setName("AckWriter-" + postfix);
			setPriority(MAX_PRIORITY);
		}

		/**
		 * Queued infos go before acks; after each send it pauses 20 ms. PacketReader keeps at most
		 * one pending ack, so acks produced during the pause collapse into the newest.
		 */
		@Override
		public void run() {
			final InfiniteLoop il = new InfiniteLoop();
			while (!dead) {
				byte[] pdat = null;
				try {
					// pending infos are sent before acks
					if (infos.size() > 0) {
						pdat = (byte[]) infos.next();
					} else {
						pdat = (byte[]) acks.next();
					}
				} catch (InterruptedException | IOException | IndexOutOfBoundsException e1) {
				}
				if (pdat != null) {
					final InfiniteLoop il2 = new InfiniteLoop();
					while (!dead) {
						il2.LOOP();
						try {
							if (VERBOSE_ACKS) {
								System.out.println("Sending ACK");
							}
							me.sendToSpecific(pdat, target, conversationAck, timeout / retriesBeforeTimeout,
									NodeLink.this, getStandardOobNames(), getStandardOobDatas());
							break;
						} catch (final Exception e) {
							System.out.println("ACK FAILED! retrying...");
							try {
								Thread.sleep(250L);
							} catch (final Throwable t) {
							}
						}
					}
					try {
						Thread.sleep(10L * 2L);
					} catch (final Throwable t) {
					}
				}
			}
		}

	}

	/**
	 * latestRTT is the raw last value from echoes or data acks; lastRTTsmooth is an average fed
	 * only by data acks, -1 until the first.
	 */
	long latestRTT = 100;

	public long getLatestRTT() {
		return latestRTT;
	}

	public long getSmoothedRTT() {
		return lastRTTsmooth;
	}

	Object rtt_LOCK = new Object();
	long lastRTTsmooth = -1L;
	long count = 0L;

	/**
	 * With clock-change protection on, samples below 0 or above 30 s are dropped. Otherwise it
	 * keeps 90% of the old average: 100 then a 200 sample gives 110.
	 */
	public void rttMeasured(final long rtt) {
		synchronized (rtt_LOCK) {
			if (FIX_SYSTEM_CLOCK_CHANGES) {
				if (rtt < 0) {
					System.out.println("[NL] System clock changed produced erroneous RTT, ignoring");
					return;
				}
				if (rtt > 30000L) {
					System.out.println("[NL] System clock changed produced erroneous RTT, ignoring");
					return;
				}
			}
			if (lastRTTsmooth == -1L) {
				lastRTTsmooth = rtt;
			} else {
				lastRTTsmooth = (long) (lastRTTsmooth * 0.9 + rtt * 0.1);
			}
			stats.rttMeasured(lastRTTsmooth);
		}
	}

	class AckReader extends Thread {
		public AckReader(String postfix) {
			setName("AckReader-" + postfix);
			setPriority(MAX_PRIORITY);
		}

		/**
		 * Captured when the thread is built, after any buffer recreation, so releases go to the
		 * same semaphore writeDataPacket acquires from while the link lives.
		 */
		UnqueuedSemaphore writeRestrictor = NodeLink.this.writeRestrictor;

		/**
		 * A data ack holds the type, the peer's received offset, its contiguous-valid offset and
		 * the echoed send time of the acked packet. Only an advancing ack releases permits:
		 * writtenAcked 4000 and ack 6500 release 2500. The history is then skipped up to the valid
		 * offset.
		 */
		@Override
		public void run() {
			final InfiniteLoop il = new InfiniteLoop();
			while (!dead) {
				final byte[] p = me.nextPacketFromSpecific(conversationAck,
						timeout / retriesBeforeTimeout, NodeLink.this);
				if (p == null) {
					if (Switches.SH_XXXX_nlSleepOnPacketTimeout) {
						try {
							Thread.sleep(100L);
						} catch (final Exception e) {
						}
					}
					continue;
				} else {
					linkOK();
					if (Switches.SH_nlTrackMaxBandwidth) {
						trackBandwidth(p.length);
					}
					final short type = ByteArrayUtils.readShort(p, 0);
					if (type == RTT_ECHO) {
						final long mytime = ByteArrayUtils.readLong(p, 2);
						final long newRTT = System.currentTimeMillis() - mytime;
						if (VERBOSE_RTT) {
							System.out.println(
									"[NL RTT Echo] RTT=" + latestRTT + " >> " + newRTT + " (side=" + hashCode() + ")");
						}
						latestRTT = newRTT;
					} else if (type == READ_RATE) {
						final long packetsPerSecond = ByteArrayUtils.readLong(p, 2);
						final NodeLinkFlowController myflow = NodeLink.this.flow;
						if (myflow != null) {
							myflow.readRateMeasured(packetsPerSecond);
						}
					} else {
						/**
						 * Data ACK received
						 */
						final long ack = ByteArrayUtils.readLong(p, 2);
						final long ackHistory = ByteArrayUtils.readLong(p, 10);
						final long time = ByteArrayUtils.readLong(p, 18);
						final long rtt = System.currentTimeMillis() - time;
						latestRTT = rtt;
						NodeLinkFlowController myflow = flow;
						if (myflow != null) {
							myflow.ackReceived(time);
						}
						final long showRtt;
						if (myflow != null) {
							showRtt = myflow.rttMeasured(rtt);
						} else {
							showRtt = rtt;
						}
						rttMeasured(rtt);

						if (ack > writtenAcked) {
							if (VERBOSE_PACKET_SEND_NORMAL) {
								System.out.println("[NL Write Restrictor] Write restrictor releasing "
										+ ((int) (ack - writtenAcked)) + " (" + maxUnackedData + ")... unclaimed=" + writeRestrictor.getCurrent());
							}
							writeRestrictor.release((int) (ack - writtenAcked));
							writtenAcked = ack;
							if (ackHistory != -1L && USE_HISTORY_BUFFER) {
								if (ackHistory > writtenValid) {
									histy.skip(ackHistory - writtenValid);
								}
								writtenValid = Math.max(writtenValid, ackHistory);
							}
						}

						if (INFO_FEED != null) {
							final long notacked = maxUnackedData - writeRestrictor.getCurrent();
							final long notvalidated = written - writtenValid;
							INFO_FEED.updateBytesWrittenButUnacked(notacked);
							INFO_FEED.updateBytesWrittenButNotContinuouslyValid(Math.max(0L, notacked - notvalidated));
							INFO_FEED.updateRTT(showRtt);
							INFO_FEED.updateHoleyBufferSize(Double.NaN);
							INFO_FEED.updateFlowRate(Double.NaN);
							INFO_FEED.addMarker(Double.NaN);
							myflow = flow;
							if (myflow != null) {
								if (myflow instanceof NodeLinkLatencyLossController) {
									INFO_FEED.updateLatencyIncreases(
											((NodeLinkLatencyLossController) myflow).nlinfoGetLatencyIncreases());
									INFO_FEED.updateLatencyDecreases(
											((NodeLinkLatencyLossController) myflow).nlinfoGetLatencyDecreases());
								} else {
									INFO_FEED.updateLatencyIncreases(0);
									INFO_FEED.updateLatencyDecreases(0);
								}
							} else {
								INFO_FEED.updateLatencyIncreases(0);
								INFO_FEED.updateLatencyDecreases(0);
							}
						}

					}
				}
			}
		}
	}

	/**
	 * Recreated packets carry the 16-byte offset/time header, which is removed so only payload is
	 * returned; null means nothing could be recreated.
	 */
	byte[] getRecreatedPacket(final long start) {
		final byte[] recreated = parr.recreate(start);
		if (recreated != null) {
			final byte[] tmp = new byte[recreated.length - 16];
			System.arraycopy(recreated, 16, tmp, 0, tmp.length);
			return tmp;
		}
		return null;
	}

	/**
	 * Queues a 32-byte resend request whose end field is -1, with the hole size in the fourth
	 * slot.
	 */
	void requestRestart(final String reason, final long clock, final long fromHere,
			final long fyiHoleSize) {
		final byte[] from = new byte[32];
		ByteArrayUtils.writeLong(from, 0, clock);
		ByteArrayUtils.writeLong(from, 8, fromHere);
		ByteArrayUtils.writeLong(from, 16, -1);
		ByteArrayUtils.writeLong(from, 24, fyiHoleSize);
		if (VERBOSE_RESEND) {
			System.out.println("[NL Resend Writer] Requesting restart from " + fromHere + " c=" + clock
					+ " (" + reason + ")");
		}
		resends.add(from);
		trimResends();
	}

	/**
	 * With the switch on, the oldest queued requests are dropped until at most five remain.
	 */
	void trimResends() {
		if (Switches.SH_1582_trimNlResendsList) {
			while (resends.size() > 5) {
				try {
					resends.next();
				} catch (Exception e) {
				}
			}
		}
	}

	void dumpRecreatedPacketFail(final long start) {
		parr.recreate(start, true);
	}

	/**
	 * All four fields are -1; ResendReader recognises the -1 start and only tells its flow
	 * controller about loss.
	 */
	void requestSlowdown(String reason) {
		final byte[] from = new byte[32];
		ByteArrayUtils.writeLong(from, 0, -1);
		ByteArrayUtils.writeLong(from, 8, -1);
		ByteArrayUtils.writeLong(from, 16, -1);
		ByteArrayUtils.writeLong(from, 24, -1);
		if (NodeLink.VERBOSE_RESEND) {
			System.out.println("[NL Resend Writer] Requesting slowdown (" + reason + ")");
		}
		resends.add(from);
		trimResends();
	}

	/**
	 * A 24-byte request without a hole size, which ResendReader reads as 0.
	 */
	void requestHolePatch(long clock, final long start, final long end) {
		final byte[] from = new byte[24];
		ByteArrayUtils.writeLong(from, 0, clock);
		ByteArrayUtils.writeLong(from, 8, start);
		ByteArrayUtils.writeLong(from, 16, end);
		resends.add(from);
		trimResends();
	}

	long lastDataWritten = System.currentTimeMillis();
	HeadlessByteVisualiserInterface hbv;

	/**
	 * Each send attempt is stamped with a fresh time at offset 8; the peer echoes it in acks for
	 * RTT measurement.
	 */
	private void updateTimeInPacket(final byte[] tagged) {
		lastDataWritten = System.currentTimeMillis();
		final long time = System.currentTimeMillis();
		final NodeLinkFlowController myflow = flow;
		if (myflow != null) {
			myflow.packetSent(time);
		}
		ByteArrayUtils.writeLong(tagged, 8, time);
	}

	/**
	 * mustAcquire is true only for new data from PacketWriter. That data takes permits, is stored
	 * in history and advances written; resent data does none of these. When acquire returns true,
	 * the controller is told the write was restricted, and waits above 20 ms are logged.
	 */
	private void writeDataPacket(byte[] p, long packetStart, final boolean mustAcquire, final boolean slowFlow)
			throws InterruptedException {
		/**
		 * Write tagged data packet
		 */
		if (VERBOSE_PACKET_SEND_NORMAL) {
			System.out.println("[NL PacketWriter] Asked to write data packet " + p.length);
		}
		long t = System.currentTimeMillis();
		long T;
		if (mustAcquire && writeRestrictor.acquire(p.length, false)) {
			final NodeLinkFlowController myflow = flow;
			if (myflow != null) {
				myflow.writeWasRestricted();
			}
			T = System.currentTimeMillis();
			t = T - t;
			if (t > 20) {
				if (VERBOSE_WRITE_RESTRICTOR_CHOKING) {
					System.out.println("[NL Write] choked for " + t + "ms ");
				}
			}
		}
		// 16 byte header: packet start offset, then send time
		final byte[] tagged = new byte[p.length + 16];
		System.arraycopy(p, 0, tagged, 16, p.length);
		ByteArrayUtils.writeLong(tagged, 0, packetStart);
		// Under flow control the packet passes the controller's pacing, is wrapped by parw, and is
		// followed by any packets the controller still requires and any parity shards. A
		// ShardDataTooLongException skips the packet. Other failures retry until success or death,
		// optionally declaring the channel dead.
		synchronized (write_LOCK) {
			final InfiniteLoop il2 = new InfiniteLoop();
			while (!dead) {
				il2.LOOP();
				try {
					NodeLinkFlowController myflow = flow;
					if (myflow != null) {
						long Tflow = SafeClock.currentTimeMillis();
						if (VERBOSE_PACKET_SEND_NORMAL) {
							System.out.println("[NL PacketWriter] In flow control");
						}
						myflow.flowControl(tagged.length, !slowFlow);
						if (VERBOSE_PACKET_SEND_NORMAL) {
							System.out.println("[NL PacketWriter] Flow control done");
						}
						Tflow = (SafeClock.currentTimeMillis() - Tflow);
					}
					updateTimeInPacket(tagged);
					if (VERBOSE_PACKET_SEND_NORMAL) {
						System.out.println("[NL PacketWriter] Sending (Normal) @"
								+ ByteArrayUtils.readLong(tagged, 0) + " (" + tagged.length + " b)...");
					}
					myflow = flow;
					try {
						byte[] tosend;
						if (myflow != null) {
							tosend = parw.willWriteData(tagged, packetStart, p.length);
						} else {
							tosend = tagged;
						}
						long nanos = System.nanoTime();
						me.sendToSpecific(tosend, target, conversation, timeout / retriesBeforeTimeout, NodeLink.this,
								getStandardOobNames(), getStandardOobDatas());
						if (Switches.SH_nlFixedBandwidthLimiting) {
							nanos = System.nanoTime() - nanos;
							fbl.didWrite(nanos, tosend.length);
						}

						if (myflow != null) {
							byte[] next = myflow.nextRequiredPacket();
							while (next != null) {
								myflow.flowControl(next.length, !slowFlow);
								nanos = System.nanoTime();
								me.sendToSpecific(next, target, conversation, timeout / retriesBeforeTimeout, NodeLink.this,
										getStandardOobNames(), getStandardOobDatas());
								if (Switches.SH_nlFixedBandwidthLimiting) {
									nanos = System.nanoTime() - nanos;
									fbl.didWrite(nanos, tosend.length);
								}
								next = myflow.nextRequiredPacket();
							}
							final ArrayList<byte[]> paritys = parw.getParityShardsIfAny();
							if (paritys != null) {
								for (final byte[] parityShard : paritys) {
									myflow.flowControl(parityShard.length, !slowFlow);
									nanos = System.nanoTime();
									me.sendToSpecific(parityShard, target, conversation, timeout / retriesBeforeTimeout,
											NodeLink.this, getStandardOobNames(), getStandardOobDatas());
									if (Switches.SH_nlFixedBandwidthLimiting) {
										nanos = System.nanoTime() - nanos;
										fbl.didWrite(nanos, tosend.length);
									}
								}
							}
						}
						if (VERBOSE_PACKET_SEND_NORMAL) {
							System.out.println("[NL PacketWriter] Sent (Normal) @"
									+ ByteArrayUtils.readLong(tagged, 0) + " (" + tagged.length + " b)...");
						}
						if (INFO_FEED != null) {
							final long notacked = maxUnackedData - writeRestrictor.getCurrent();
							final long notvalidated = written - writtenValid;
							INFO_FEED.updateBytesWrittenButUnacked(notacked);
							INFO_FEED.updateBytesWrittenButNotContinuouslyValid(Math.max(0L, notvalidated - notacked));
							INFO_FEED.updateRTT(Double.NaN);
							INFO_FEED.updateHoleyBufferSize(Double.NaN);
							if (myflow != null) {
								INFO_FEED.updateFlowRate(myflow.getRateKbPerSec());
							} else {
								INFO_FEED.updateFlowRate(Double.NaN);
							}
							INFO_FEED.addMarker(Double.NaN);
							if (myflow != null) {
								if (myflow instanceof NodeLinkLatencyLossController) {
									INFO_FEED.updateLatencyIncreases(
											((NodeLinkLatencyLossController) myflow).nlinfoGetLatencyIncreases());
									INFO_FEED.updateLatencyDecreases(
											((NodeLinkLatencyLossController) myflow).nlinfoGetLatencyDecreases());
								} else {
									INFO_FEED.updateLatencyIncreases(0);
									INFO_FEED.updateLatencyDecreases(0);
								}
							} else {
								INFO_FEED.updateLatencyIncreases(0);
								INFO_FEED.updateLatencyDecreases(0);
							}
						}
					} catch (ShardDataTooLongException x) {
						System.out.println("[NL PacketWriter] Shard issue (transport switch?) skipped");
					}
					break;
				} catch (Exception e) {
					if (Switches.SH_XXXX_nlSleepOnPacketWriteTimeout) {
						try {
							Thread.sleep(100L);
						} catch (final Exception e1) {
						}
					}
					if (!Switches.SH_nlNoChannelDiedOnWriteDataPacketException) {
						channelDied();
					}
				}
			}
			// History and the written counter are updated inside write_LOCK, so consecutive new
			// packets get contiguous offsets: PacketWriter reads written as packetStart before
			// calling here.
			if (USE_HISTORY_BUFFER && mustAcquire) {
				histy.add(p);
			}

			if (mustAcquire) {
				written += p.length;
			}
		}
	}

	class PacketResender extends Thread {

		public PacketResender(String postfix) {
			setName("PacketResender-" + postfix);
		}

		/**
		 * Sleeps in 10 s slices until a resend is installed. It then reads up to one packet's
		 * worth from history at the stream's current offset and sends it without taking permits.
		 * When the stream is exhausted, it clears resendFirst and amResending and wakes
		 * PacketWriter. Under flow control a packet is at most 420 bytes or the controller's
		 * smaller limit.
		 */
		@Override
		public void run() {
			final InfiniteLoop il = new InfiniteLoop();
			while (!dead) {
				il.LOOP();
				try {
					while (resendFirst == null) {
						try {
							synchronized (resend_WAIT) {
								resend_WAIT.wait(10000L);
							}
						} catch (final Throwable e) {
						}
						if (dead) {
							break;
						}
					}

					if (VERBOSE_PACKET_SEND_NORMAL) {
						System.out.println("[NL PacketResender] Waiting for bytes");
					}
					final NodeLinkFlowController myflow = flow;

					int maxBytes;
					if (myflow != null) {
						maxBytes = Math.min(DEFAULT_MAX_FLOW_CONTROLLED_PACKET_SIZE,
								myflow.getMaxDataPerWrite());
					} else {
						maxBytes = maxDataPerWrite;
					}

					long packetStart = written;
					byte[] p;
					if (resendFirst != null) {
						packetStart = resendFirst.getNextReadStartPoint();
						if ((!amResending) && VERBOSE_RESEND) {
							System.out.println("[NL Resend] Resending packets from " + packetStart + " ("
									+ (written - packetStart) + ")");
						}
						amResending = true;
						final byte[] buf = new byte[maxBytes];
						final int N = resendFirst.read(buf);
						if (N == -1) {
							resendFirst = null;
							p = null;
							if (VERBOSE_RESEND) {
								System.out.println("[NL Resend] Done resending, sending normal packets again");
							}
						} else {
							if (N < buf.length) {
								final byte[] tmp = new byte[N];
								System.arraycopy(buf, 0, tmp, 0, N);
								p = tmp;
							} else {
								p = buf;
							}
						}
						if (resendFirst == null) {
							amResending = false;
							synchronized (normal_WAIT) {
								normal_WAIT.notifyAll();
							}
							continue;
						}
						writeDataPacket(p, packetStart, false, true);
					}
				} catch (final Exception e) {
					if (Switches.SH_XXXX_nlSleepOnPacketTimeout) {
						try {
							Thread.sleep(100L);
						} catch (final Exception e1) {
						}
					}
				}
			}
		}

	}

	//####################
	//SENDER THREAD
	//####################

	class PacketWriter extends Thread {
		long waitingSince = SafeClock.currentTimeMillis();
		public PacketWriter(String postfix) {
			setName("PacketWriter-" + postfix);
		}
		UnqueuedSemaphore writeRestrictor = NodeLink.this.writeRestrictor;
		/**
		 * Holds off while a replay runs, then takes up to maxBytes from bufout. The offset is the
		 * written count read before the fetch, and the bytes are sent as new data.
		 */
		@Override
		public void run() {

			InfiniteLoop il = new InfiniteLoop();

			while (!dead) {
				il.LOOP();
				try {
					while (amResending) {
						synchronized (normal_WAIT) {
							normal_WAIT.wait(10000L);
						}
						if (dead) {
							break;
						}

					}

					if (VERBOSE_PACKET_SEND_NORMAL) {
						System.out.println("[NL PacketWriter] Waiting for bytes");
					}

					waitingSince = SafeClock.currentTimeMillis();

					NodeLinkFlowController myflow = flow;

					int maxBytes;
					if (myflow != null) {
						maxBytes = Math.min(DEFAULT_MAX_FLOW_CONTROLLED_PACKET_SIZE,
								myflow.getMaxDataPerWrite());
					} else {
						maxBytes = maxDataPerWrite;
					}

					long packetStart = written;
					byte[] p = bufout.fetchBytes(maxBytes);

					if (InfiniteLoop.BROKEN) {
						System.out.println("DELETEME - p " + p);
					}
					if (InfiniteLoop.BROKEN) {
						System.out.println("DELETEME - plen " + p.length);
					}
					if (InfiniteLoop.BROKEN) {
						System.out.println("DELETEME - bufout " + bufout);
					}

					writeDataPacket(p, packetStart, true, false);

				} catch (Exception e) {
					if (Switches.SH_XXXX_nlSleepOnPacketTimeout) {
						try {
							Thread.sleep(100L);
						} catch (final Exception e1) {
						}
					}
				}
			}

		}
	}

	public boolean wasGracefullyTerminated() {
		return gracefullyTerminated;
	}

	/**
	 * Only a ConnectionTrace can report a graceful stop; any other IOException counts as not
	 * graceful.
	 */
	public static boolean isGracefulStop(final IOException x) {
		if (x instanceof ConnectionTrace) {
			return ((ConnectionTrace) x).wasGraceful();
		} else {
			return false;
		}
	}

	void channelDiedDueToQuiet() {
		channelDied(
				"The channel stopped receiving data and could not reconnect in the allotted time",
				false, false, null);
	}

	private void channelDied() {
		channelDied("The channel died and could not reconnect in the allotted time", false, false,
				null);
	}

	private void channelDied(final String msg, final boolean terminatedGracefully) {
		channelDied(msg, terminatedGracefully, false, null);
	}

	/**
	 * Only the first caller gets past the dead check. Unless immediate, FINISHED is sent once on
	 * the keepalive conversation with a 1 ms timeout. The trace closes both buffers so blocked
	 * readers and writers see it. Threads are interrupted, history dropped and conversations
	 * closed. The tandem partner is stopped, listeners receive linkDead, and a single-use node has
	 * its transports shut down 6 s later.
	 */
	private void channelDied(String msg, boolean terminatedGracefully, boolean immediate,
			ConnectionTrace trace) {
		synchronized (dead_LOCK) {
			if (dead) {
				return;
			}
			dead = true;
		}
		gracefullyTerminated = terminatedGracefully;
		if (!immediate) {
			try {
				try {
					Thread.sleep(10L);
				} catch (final Exception e) {
				}
				// tell the remote side the link is finished
				final byte[] dat = new byte[8];
				ByteArrayUtils.writeLong(dat, 0, FINISHED);
				me.sendToSpecific(dat, target, conversationKeepalive, 1L, NodeLink.this,
						getStandardOobNames(), getStandardOobDatas());
			} catch (final Throwable e) {
			}
		}

		if (trace == null) {
			if (terminatedGracefully) {
				trace = new ConnectionTrace(terminatedGracefully,
						postfix + " " + me + "<=>" + target + " (conv" + conversation.key + ") "
								+ NodeLink.STOP_GRACEFUL + " (" + msg + ")");
			} else {
				trace = new ConnectionTrace(terminatedGracefully,
						postfix + " " + me + "<=>" + target + " (conv " + conversation.key + ") "
								+ NodeLink.STOP_FAILURE + " (" + msg + ")");
			}
		}
		if (!SILENT_CLOSE) {
			if (suppressErrorPrintouts) {
				trace.printShort(System.out);
			} else {
				trace.printStackTrace(System.out);
			}
		}
		if (Switches.SH_nlNoTraceClosingBufStreams) {
			bufin.setClosed();
			bufout.setClosed(trace);
		} else {
			bufin.setClosed(trace);
			bufout.setClosed(trace);
		}
		try {
			pr.interrupt();
		} catch (final Throwable e) {
		}
		try {
			pw.interrupt();
		} catch (final Throwable e) {
		}
		try {
			kw.interrupt();
		} catch (final Throwable e) {
		}
		try {
			kr.interrupt();
		} catch (final Throwable e) {
		}
		try {
			ar.interrupt();
		} catch (final Throwable e) {
		}
		try {
			aw.interrupt();
		} catch (final Throwable e) {
		}
		try {
			rr.interrupt();
		} catch (final Throwable e) {
		}
		try {
			rw.interrupt();
		} catch (final Throwable e) {
		}

		try {
			if (USE_HISTORY_BUFFER) {
				histy = new HistoryBuffer();
			}
			writeRestrictor = null;
		} catch (final Throwable e) {
		}
		try {
			me.setConversationClosed(conversation);
		} catch (final Throwable t) {
		}
		try {
			me.setConversationClosed(conversationKeepalive);
		} catch (final Throwable t) {
		}
		try {
			me.setConversationClosed(conversationAck);
		} catch (final Throwable t) {
		}
		try {
			me.setConversationClosed(conversationResend);
		} catch (final Throwable t) {
		}

		synchronized (linkstatus_LOCK) {
			try {
				if (terminateInTandem != null) {
					if (!SILENT_CLOSE) {
						System.out.println("[NodeLink] " + this + " terminating symbiotic connection " + terminateInTandem);
					}
					terminateInTandem.stopSymbiotic(this, immediate);
				}
			} catch (final Exception e) {
			}
			if (immediate) {
				System.out.println("[NodeLink] Stopping - Notifying link listeners");
			}
			for (int i = 0; i < linkListeners.size(); i++) {
				final NodeLinkStatusListener l = (NodeLinkStatusListener) linkListeners.get(i);
				l.linkDead(this, msg);
			}
		}
		if (me.isSingleUse()) {
			new ShutdownSoonThread(me).start();
		}
	}

	class ShutdownSoonThread extends Thread {
		Node node;

		public ShutdownSoonThread(final Node node) {
			this.node = node;
		}

		@Override
		public void run() {
			try {
				Thread.sleep(6000L);
			} catch (final Exception e) {
			}
			node.shutdownTransports();
		}
	}

	public boolean isAlive() {
		return !dead;
	}

	public boolean isDown() {
		return !linkOK;
	}

	/**
	 * Makes each home node forward packets straight to the other link's target so traffic bypasses
	 * both links. The general group and ten keys from each conversation base stay open on the real
	 * nodes. Each link then gets a throwaway node before the silent immediate stop, so the stop
	 * closes conversations only on the throwaway nodes.
	 */
	public static void patchTransportsAndCloseNL(final NodeLink nlA, final int convA, final int fwdA,
			final NodeLink nlB, final int convB, final int fwdB, final ForwardCheck fcheck)
					throws Exception {
		final Node ahome = nlA.getMyNode();
		final Node bhome = nlB.getMyNode();
		final Node atarget = nlA.getTargetNode();
		final Node btarget = nlB.getTargetNode();

		final Transport atrans = ahome.getTransportForNode(atarget);
		final Endpoint aep = ahome.getEndpointForNode(atarget);
		final Transport btrans = bhome.getTransportForNode(btarget);
		final Endpoint bep = bhome.getEndpointForNode(btarget);
		System.out.println("Patching " + ahome + " to " + btarget + " " + bep + " " + btrans + " fwd=" + fwdA);
		System.out.println("Patching " + bhome + " to " + atarget + " " + aep + " " + atrans + " fwd=" + fwdB);

		ahome.setConversationOpen(new NodeLinkConversation(NEW_CHANNEL_GROUP));
		bhome.setConversationOpen(new NodeLinkConversation(NEW_CHANNEL_GROUP));

		for (int N = 0; N < 10; N++) {
			ahome.setConversationOpen(new NodeLinkConversation(convA + N));
			ahome.setConversationOpen(new NodeLinkConversation(convA + N));
			bhome.setConversationOpen(new NodeLinkConversation(convB + N));
			bhome.setConversationOpen(new NodeLinkConversation(convB + N));
		}

		System.out.println("Patch " + ahome + "/" + bhome + " forwarding packets (fwd:" + fwdA + ", fwd:" + fwdB + ")");
		ahome.forwardPacketsTo(fwdA, btrans, atarget, btarget, bep);
		bhome.forwardPacketsTo(fwdB, atrans, btarget, atarget, aep);

		System.out.println("Patch " + ahome + "/" + bhome + " adding fchecks");
		fcheck.add(ahome, fwdA);
		fcheck.add(bhome, fwdB);

		System.out.println("Patch " + ahome + "/" + bhome + " creating Nodes");
		nlA.me = new Node();
		nlB.me = new Node();

		System.out.println("Patch " + ahome + "/" + bhome + " stopping NLs");
		nlA.SILENT_CLOSE = true;
		nlB.SILENT_CLOSE = true;
		try {
			nlA.stopImmediate("2x NLs patched");
		} catch (final Throwable t) {
		}
		try {
			nlB.stopImmediate("2x NLs patched");
		} catch (final Throwable t) {
		}

		System.out.println("Patch " + ahome + "/" + bhome + " returning");
	}

	/**
	 * The throwaway node absorbs the conversation closes done by the stop, leaving the previous
	 * node's conversations open.
	 */
	public void clearNodeAndStop(String reason) {
		me = new Node();
		stopImmediate(reason);
	}

	/**
	 * The partner always stops gracefully with short printouts; the immediate flag is passed on
	 * only when the switch allows it.
	 */
	private void stopSymbiotic(NodeLink pair, boolean immediate) {
		suppressErrorPrintouts = true;
		if (Switches.SH_XXXX_nlSymbioticHonourStopImmediate) {
			channelDied(
					"The channel was terminated from this side as a result of " + pair
					+ " being terminated",
					true, immediate, null);
		} else {
			channelDied(
					"The channel was terminated from this side as a result of " + pair
					+ " being terminated",
					true, false, null);
		}
	}

	/**
	 * stop sends FINISHED to the peer, while stopImmediate skips it. With the async switch either
	 * runs on the termination pool instead of the caller's thread.
	 */
	public void stop(String reason) {
		if (Switches.SH_XXXX_nlStopAsyncAlways) {
			terms.runAsync(new StopAsync("The channel was terminated from this side - " + reason, true, false));
		} else {
			channelDied("The channel was terminated from this side - " + reason, true);
		}
	}

	public void stopImmediate(String reason) {
		if (Switches.SH_XXXX_nlStopAsyncAlways) {
			terms.runAsync(new StopAsync("The channel was terminated from this side - " + reason, true, true));
		} else {
			channelDied("The channel was terminated from this side - " + reason, true, true, null);
		}
	}

	private static String STOP_GRACEFUL = "TERMINATED";
	private static String STOP_FAILURE = "DIED/FAILED";

	/**
	 * Used only when the async-stop switch is on.
	 */
	static OnDemandThreadPool terms = new OnDemandThreadPool("NL Termination", 8, 100, 1);

	class StopAsync implements Runnable {
		String message;
		boolean graceful;
		ConnectionTrace trace;
		boolean immediate;

		/**
		 * The trace is built here, so it records the link's state when the stop was requested, not
		 * when the pool runs it.
		 */
		public StopAsync(String message, boolean graceful, boolean immediate) {
			this.message = message;
			this.graceful = graceful;
			this.immediate = immediate;
			if (graceful) {
				trace = new ConnectionTrace(graceful,
						postfix + " " + me + "<=>" + target + " (conv" + conversation.key + ") "
								+ STOP_GRACEFUL + " (" + message + ")");
			} else {
				trace = new ConnectionTrace(graceful,
						postfix + " " + me + "<=>" + target + " (conv " + conversation.key + ") "
								+ STOP_FAILURE + " (" + message + ")");
			}
		}

		@Override
		public void run() {
			channelDied(message, graceful, immediate, trace);
		}
	}

	@Override
	public String toString() {
		if (amclient) {
			return "NodeLink " + postfix + "/conv" + conversation + " (" + getTransportInfo() + " / " + me + "->-"
					+ target + ")";
		}
		return "NodeLink " + postfix + "/conv" + conversation + " (" + getTransportInfo() + " / " + me + "->-" + target
				+ ")";
	}

	//####################
	//READER THREAD
	//####################
	class PacketReader extends Thread {

		long sliceStart = 0;
		long sliceEnd = 0;
		long sliceLastReceived = 0;
		long slicePackets = 0;
		boolean rateSent = false;
		long restart_clock = 10000000000L;

		public PacketReader(String postfix) {
			setName("PacketReader-" + postfix);
		}

		/**
		 * Each pass handles one packet or one timeout. A MEASURE_READ_RATE packet carries a
		 * millisecond length and starts a new slice if over 800 ms have passed since the last
		 * slice ended. Every pass, timeouts included, counts toward the slice. The report goes out
		 * once, within 10 ms after the slice ends, as packets × 1000 / min(slice length, time to
		 * last pass). Example: 300 passes with min 450 ms gives 666 per second.
		 */
		@Override
		public void run() {
			while (!dead) {
				byte[] p = me.nextPacketFromSpecific(conversation, timeout / retriesBeforeTimeout,
						NodeLink.this);
				if (p != null) {
					if (Switches.SH_nlTrackMaxBandwidth) {
						trackBandwidth(p.length);
					}
				}

				// report the read rate once the measurement slice has ended
				long Tnow = SafeClock.currentTimeMillis();
				if (Tnow > sliceEnd && !rateSent && Tnow < (sliceEnd + 10L)) {
					long sliceDuration = sliceEnd - sliceStart;
					long sliceTimed = sliceLastReceived - sliceStart;
					System.out.println("Read rate duration: " + sliceDuration + " vs " + sliceTimed);
					final long minDuration = Math.min(sliceDuration, sliceTimed);
					if (minDuration >= 10L) {
						final long slicePacketsPerSecond = slicePackets * 1000L / minDuration;
						rateSent = true;
						byte[] ack = new byte[10];
						ByteArrayUtils.writeShort(ack, 0, READ_RATE);
						ByteArrayUtils.writeLong(ack, 2, slicePacketsPerSecond);
						double kbps = slicePacketsPerSecond;
						kbps *= 512.0;
						kbps /= 1024.0;
						System.out.println(
								"[NL BEF] Receive rate is " + slicePacketsPerSecond + " packets/s ("
										+ (Tnow - sliceStart) + "), approx " + ((int) kbps) + " k/s");
						infos.add(ack);
					}
					Tnow = SafeClock.currentTimeMillis();
				}

				sliceLastReceived = Tnow;
				slicePackets++;

				if (p != null) {
					final short command = ByteArrayUtils.readShort(p, 0);
					final int ms = ByteArrayUtils.readInt(p, 2);
					if (command == MEASURE_READ_RATE) {
						if (Tnow > sliceEnd + 800L) {
							slicePackets = 0;
							sliceStart = Tnow;
							sliceEnd = Tnow + ms;
							sliceLastReceived = Tnow + ms;
							rateSent = false;
						}
						continue;
					}
				} else {
					if (Switches.SH_XXXX_nlSleepOnPacketTimeout) {
						try {
							Thread.sleep(100L);
						} catch (final Exception e) {
						}
					}
				}

				boolean doResend;

				synchronized (linkstatus_LOCK) {
					doResend = requestResend;
					requestResend = false;
				}
				// Each request takes a fresh id from restart_clock so the sender's duplicate cache
				// does not discard it.
				if (doResend) {
					requestRestart(
							"New link, requesting resend in case all data was sent but we are missing end of data",
							restart_clock++, received, 0);
				}

				try {
					if (p != null) {
						if (isUsingFlowControl()) {
							// Under flow control the raw packet first passes the shard decoder,
							// which can return null, and then nothing is delivered for it.
							p = parr.decodeShard(p);
						}
					}
					if (p != null) {
						linkOK();
						long begins = ByteArrayUtils.readLong(p, 0);
						long time = ByteArrayUtils.readLong(p, 8);
						byte[] dat = new byte[p.length - 16];
						System.arraycopy(p, 16, dat, 0, dat.length);

						if (VERBOSE_PACKET_READ) {
							System.out.println("[NL PacketReader] Reading packet @" + begins + " (" + p.length + "b)");
						}

						long ackValid = bufin.addData(dat, begins);

						if (INFO_FEED != null) {
							INFO_FEED.updateBytesWrittenButUnacked(Double.NaN);
							INFO_FEED.updateBytesWrittenButNotContinuouslyValid(Double.NaN);
							INFO_FEED.updateRTT(Double.NaN);
							INFO_FEED.updateHoleyBufferSize(bufin.getSize());
							INFO_FEED.updateFlowRate(Double.NaN);
							INFO_FEED.addMarker(Double.NaN);
							NodeLinkFlowController myflow = NodeLink.this.flow;
							if (myflow != null) {
								if (myflow instanceof NodeLinkLatencyLossController) {
									INFO_FEED.updateLatencyIncreases(
											((NodeLinkLatencyLossController) myflow).nlinfoGetLatencyIncreases());
									INFO_FEED.updateLatencyDecreases(
											((NodeLinkLatencyLossController) myflow).nlinfoGetLatencyDecreases());
								} else {
									INFO_FEED.updateLatencyIncreases(0);
									INFO_FEED.updateLatencyDecreases(0);
								}
							} else {
								INFO_FEED.updateLatencyIncreases(0);
								INFO_FEED.updateLatencyDecreases(0);
							}
						}
						// Offsets only grow: a late or resent packet cannot lower received or
						// receivedValid, and the ack echoes the packet's send time.
						received = Math.max(received, begins + dat.length);
						receivedValid = Math.max(receivedValid, ackValid);

						byte[] ack = new byte[26];
						ByteArrayUtils.writeShort(ack, 0, ACK_DATA);
						ByteArrayUtils.writeLong(ack, 2, received);
						ByteArrayUtils.writeLong(ack, 10, receivedValid);
						ByteArrayUtils.writeLong(ack, 18, time);
						if (VERBOSE_ACKS) {
							System.out.println("[NL Packet Reader] Sending ACK for recv=" + received + " / valid="
									+ receivedValid);
						}
						// only the latest ack needs sending
						if (acks.size() > 0) {
							acks.clear();
						}
						acks.add(ack);
						lastAck = received;
					}
				} catch (ArrayIndexOutOfBoundsException x) {
					System.out.println("[NL Packet Reader] Bad NL packet: " + x);
				}
			}
		}
	}

	/**
	 * Any exception while resolving the transport or endpoint is reported as not proxied.
	 */
	public boolean isProxiedConnection() {
		try {
			return me.getTransportForNode(target).isProxiedConnection(me.getEndpoint(target).e);
		} catch (Exception x) {
			return false;
		}
	}


	static {
		// Sets the JVM's DNS cache times: failed lookups are not cached and successful ones for 5
		// seconds. SafeClock is touched early so it is initialised before any link uses it.
		System.setProperty("networkaddress.cache.negative.ttl", "0");
		System.setProperty("networkaddress.cache.ttl", "5");
		SafeClock.currentTimeMillis();
	}

	static class NodeLinkOrphanPacketListener implements OrphanPacketListener {
		@Override
		public void processOrphanPacket(byte[] pdat, int conv, Node fromNode, Node receivedBy) {
			final NodeLinkConversation conversation = new NodeLinkConversation(conv);
			// keepalive conversations end in 1
			if ((conversation.key % 10) == 1) {
				System.out.println(receivedBy + " responding to orphaned conversation " + fromNode + " (" + conversation.OBJKEY + ") with FINISHED");
				final byte[] dat = new byte[8];
				ByteArrayUtils.writeLong(dat, 0, FINISHED);
				try {
					receivedBy.sendToSpecific(dat, fromNode, conversation, 1L);
				} catch (Exception e) {
				}
			}
		}
		@Override
		public long getMaxRegularityInMs() {
			return 1000L;
		}
	}

	public int estimatedBufferSize() {
		return bufout.size();
	}

	/**
	 * Blocks until bufout reports cleared or the timeout in milliseconds passes.
	 */
	public void flushAllBuffers(final int timeoutMS) throws InterruptedException {
		bufout.waitUntilCleared(timeoutMS);
	}

}
