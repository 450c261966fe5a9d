package com.syrorio.nodelink.utils;

import com.syrorio.nodelink.Node;

import java.util.ArrayList;

/**
 * The forwards set up on nodes for a patched connection. It is finished once none of them is
 * forwarding any more (stopped, or no packet through for the reconnect timeout).
 */
public class ForwardCheck {

	private final ArrayList<Node> nodes = new ArrayList<Node>();
	private final ArrayList<Integer> fwds = new ArrayList<Integer>();

	public synchronized void add(Node node, int fwdID) {
		nodes.add(node);
		fwds.add(fwdID);
	}

	public synchronized boolean isFinished() {
		for (int i = 0; i < nodes.size(); i++) {
			if (!nodes.get(i).isForwardFinished(fwds.get(i))) {
				return false;
			}
		}
		return true;
	}

	public synchronized void forciblyTerminate() {
		for (int i = 0; i < nodes.size(); i++) {
			nodes.get(i).stopForwarding(fwds.get(i));
		}
	}

	@Override
	public synchronized String toString() {
		return "ForwardCheck" + fwds;
	}
}
