/*
 * Tracks how long each registered NodeLink has gone without incoming data and escalates in steps.
 * A link silent past its own reconnect timeout is deregistered and terminated, one silent past a
 * fixed threshold is marked down, and one receiving data again is marked OK. A single lazily
 * created instance adds links to the inherited list, and process handles one link at a time. A
 * static time window can suppress all handling. Separately, a map of last-seen times per
 * conversation string is shared by all callers under one static lock.
 */
package com.syrorio.nodelink;

import com.syrorio.nodelink.utils.IterableWeakReferenceListThread;
import com.syrorio.nodelink.utils.SafeClock;

import java.util.HashMap;

import utils.switches.Switches;

public class QuietManager extends IterableWeakReferenceListThread<NodeLink> {

	/**
	 * Silence in ms after which a link using flow control is marked down; this is checked before
	 * the general TCP_UDP_TIMEOUT.
	 */
	private static final int UDP_TIMEOUT = 9000;
	private static final int TCP_UDP_TIMEOUT = 15000;

	private static Object LOCK = new Object();
	private static QuietManager INSTANCE;

	/**
	 * A wall time in ms; process skips every link while now is before it.
	 */
	private static long disabledUntil = 0L;
	/**
	 * Each call replaces the earlier window rather than extending it: 5000 ms followed by 1000 ms
	 * leaves only 1000 ms from the second call.
	 */
	public static void disableGloballyFor(long ms) {
		System.out.println("QuietManager disabling for " + ms + "ms");
		disabledUntil = SafeClock.currentTimeMillis() + ms;
	}
	private static boolean amDisabled() {
		return SafeClock.currentTimeMillis() < disabledUntil;
	}

	/**
	 * Keys are conversation toString values; CLEARED only gains entries while the detect switch is
	 * on.
	 */
	private static HashMap<String, Long> SEEN = new HashMap<String, Long>();
	private static HashMap<String, Long> CLEARED = new HashMap<String, Long>();
	/**
	 * Stores the current time for the key; with the detect switch on, a key cleared earlier also
	 * prints how long after the clear it was seen again.
	 */
	public void seen(NodeLinkConversation key) {
		synchronized (LOCK) {
			SEEN.put(key.toString(), SafeClock.currentTimeMillis());
			if (Switches.SH_1468_nlQuietManagerDetectClearBug) {
				if (CLEARED.containsKey(key.toString())) {
					long clearedAt = CLEARED.get(key.toString()).longValue();
					System.out.println("@@@@@@@@@@@@@@@@@@@@@@@@@@@@@@@@@@@@");
					System.out.println("QuietManager cleared " + key.toString() + " but then it was SEEN " + (SafeClock.currentTimeMillis()-clearedAt) + "ms LATER!");
					System.out.println("@@@@@@@@@@@@@@@@@@@@@@@@@@@@@@@@@@@@");
				}
			}
		}
	}
	/**
	 * Returns 0 when the key has no entry.
	 */
	public long lastSeen(NodeLinkConversation key) {
		Long last;
		synchronized (LOCK) {
			last = SEEN.get(key.toString());
		}
		if (last == null) {
			return 0L;
		}
		return last.longValue();
	}
	/**
	 * With the detect switch on, the SEEN entry is kept and only the clear time is stored, so
	 * lastSeen still returns the old time.
	 */
	public void clearSeen(NodeLinkConversation key) {
		synchronized (LOCK) {
			if (Switches.SH_1468_nlQuietManagerDetectClearBug) {
				CLEARED.put(key.toString(), SafeClock.currentTimeMillis());
			} else {
				SEEN.remove(key.toString());
			}
		}
	}

	/**
	 * Creation is guarded by LOCK so concurrent first calls share one instance.
	 */
	public static QuietManager get() {
		synchronized (LOCK) {
			if (INSTANCE == null) {
				INSTANCE = new QuietManager();
			}
		}
		return INSTANCE;
	}

	/**
	 * Poll interval passed to the superclass, 50 ms with the detect switch on or 500 ms otherwise,
	 * fixed when the class loads.
	 */
	static int POLL_SLEEP_MS = (Switches.SH_1468_nlQuietManagerDetectClearBug ) ? 50 : 500;

	private QuietManager() {
		super("QuietManager", POLL_SLEEP_MS, 120000);
	}
	
	public void registerNodeLink(NodeLink nodelink) {
		if (Switches.SH_1468_debugging) {
			System.out.println("[SH-1468] Connection " + nodelink + " registered with QuietManager");
		}
		addToList(nodelink);
	}

	public void deregisterNodeLink(NodeLink nodelink) {
		if (Switches.SH_1468_debugging) {
			System.out.println("[SH-1468] Connection " + nodelink + " REMOVED from QuietManager");
		}
		removeFromList(nodelink);
	}

	// remove quiet channels
	protected void process(NodeLink nodelink) {
		if (amDisabled()) {
			// ignore
		} else {
			long timeSinceLastPacket = nodelink.getTimeSinceIncomingData(); 
			// The terminate check comes first, so a link past its reconnect timeout is killed even
			// if it also passes the down thresholds; with the die switch off, such a link falls
			// through to the down checks.
			if (timeSinceLastPacket > nodelink.getReconnectTimeoutMs() && Switches.SH_1468_nlQuietManagerDieOnQuiet) {
				if (Switches.SH_1468_debugging) {
					System.out.println("[SH-1468] QuietManager is terminating " + nodelink);
				}
				// Tracking is dropped before termination, so the link leaves the list even if
				// channelDiedDueToQuiet throws.
				nodelink.removeFromQuietManager();
				deregisterNodeLink(nodelink);

				try { 
					// Links that are no longer alive are skipped only when the not-kill switch is
					// on.
					if (nodelink.isAlive() || !Switches.SH_1468_quietManagerNotKillAlreadyDead) {
						System.out.println("QuietManager terminating " + nodelink);
						nodelink.channelDiedDueToQuiet();
					}
				} catch (Throwable t) {
					// failures while closing the channel are ignored
				}
			} else if (timeSinceLastPacket > UDP_TIMEOUT && nodelink.isUsingFlowControl() && Switches.SH_1468_nlQuietManagerDownOnQuiet) {
				// A flow-controlled link quiet for 10000 ms (over 9000) goes down here, while a
				// link without flow control needs over 15000 ms.
				if (!nodelink.isDown()) {
					nodelink.linkDown(new QuietException("No UDP packets through for some time"));
				}
			} else if (timeSinceLastPacket > TCP_UDP_TIMEOUT && Switches.SH_1468_nlQuietManagerDownOnQuiet) {
				if (!nodelink.isDown()) {
					nodelink.linkDown(new QuietException("No TCP data through for some time"));
				}
			} else {
				if (Switches.SH_1468_debugging) {
					System.out.println("[SH-1468] Connection " + nodelink + " is still alive, last received data " + timeSinceLastPacket + "ms ago");
				}
				// Only a link that is down gets linkOK, so healthy links are not re-signalled on
				// every poll.
				if (nodelink.isDown()) {
					nodelink.linkOK();
				}
			}
		}
	}

	long lastDebug = 0L;

}
