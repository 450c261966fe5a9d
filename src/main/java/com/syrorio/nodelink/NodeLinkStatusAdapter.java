package com.syrorio.nodelink;

/**
 * A link status listener that ignores everything; override what is wanted. linkDead also calls
 * linkDead(reason) for listeners that do not need the link.
 */
public class NodeLinkStatusAdapter implements NodeLinkStatusListener {

	public void linkDown(NodeLink link, Throwable reason) {
	}

	public void linkOK(NodeLink link) {
	}

	public void linkDead(NodeLink link, String reason) {
		linkDead(reason);
	}

	public void linkDead(String reason) {
	}
}
