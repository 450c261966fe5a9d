package com.syrorio.nodelink.attempt;

import com.syrorio.nodelink.Node;
import com.syrorio.nodelink.NodeLink;

/**
 * Opens a link from node me to node them (me has the address of them), after waiting delayMs,
 * and checks it with the validator when there is one. type goes into the link's stats as the
 * kind of connection (0 HTTP, 1 SSL, 2 TCP).
 */
public class NodelinkAttempt implements Attempt {

	public static boolean VERBOSE = true;

	private final String name;
	private final Node me;
	private final Node them;
	private final int type;
	private final AttemptValidation validator;
	private final long delayMs;
	private NodeLink nl;
	private volatile boolean finished = false;
	private boolean success = false;
	private boolean abandoned = false;

	public NodelinkAttempt(String name, Node me, Node them, int type, AttemptValidation validator) {
		this(name, me, them, type, validator, 0L);
	}

	public NodelinkAttempt(String name, Node me, Node them, int type, AttemptValidation validator, long delayMs) {
		this.name = name;
		this.me = me;
		this.them = them;
		this.type = type;
		this.validator = validator;
		this.delayMs = delayMs;
	}

	/**
	 * The same attempt again, from a new node.
	 */
	public NodelinkAttempt cloneNew() {
		Node fresh = new Node();
		fresh.setSingleUse(me.isSingleUse());
		fresh.setRemoteNodeAddress(them, me.getEndpointForNode(them));
		return new NodelinkAttempt(name, fresh, them, type, validator, delayMs);
	}

	public void attemptNow() throws Exception {
		NodeLink link = null;
		try {
			if (delayMs > 0) {
				Thread.sleep(delayMs);
			}
			synchronized (this) {
				if (abandoned) {
					return;
				}
			}
			if (VERBOSE) {
				System.out.println("[NodelinkAttempt] Trying " + name);
			}
			link = new NodeLink(me, them);
			link.getStats().type = type;
			if (validator != null) {
				validator.validate(name, link);
			}
			synchronized (this) {
				nl = link;
				success = !abandoned;
			}
			if (!success) {
				link.stopImmediate("another connection was made first");
			} else if (VERBOSE) {
				System.out.println("[NodelinkAttempt] Connected by " + name);
			}
		} catch (Exception x) {
			if (VERBOSE) {
				System.out.println("[NodelinkAttempt] " + name + " failed: " + x);
			}
			if (link != null) {
				link.stopImmediate("connection attempt failed");
			} else if (me.isSingleUse()) {
				me.shutdownTransports();
			}
			throw x;
		} finally {
			finished = true;
		}
	}

	public synchronized void abandon() {
		abandoned = true;
		if (success) {
			success = false;
			nl.stopImmediate("another connection was made first");
		}
	}

	public boolean isFinished() {
		return finished;
	}

	public synchronized boolean wasSuccessful() {
		return success;
	}

	public String getName() {
		return name;
	}

	public synchronized NodeLink getNodeLink() {
		return nl;
	}
}
