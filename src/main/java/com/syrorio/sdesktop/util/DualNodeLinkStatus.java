/*
 * Forwards each link status event to two listeners, n1 first and then n2. Slow-connection notices
 * go only to those of the two that also implement ConnectionSpeedListener.
 */
package com.syrorio.sdesktop.util;

import com.syrorio.nodelink.NodeLink;
import com.syrorio.nodelink.NodeLinkStatusListener;

public class DualNodeLinkStatus implements NodeLinkStatusListener, ConnectionSpeedListener {

	public NodeLinkStatusListener n1;
	public NodeLinkStatusListener n2;

	public DualNodeLinkStatus(NodeLinkStatusListener n1, NodeLinkStatusListener n2) {
		this.n1=n1;
		this.n2=n2;
	}


	@Override
	public void linkDead(NodeLink link, String reason) {
		n1.linkDead(link, reason);
		n2.linkDead(link, reason);
	}

	@Override
	public void linkDown(NodeLink link, Throwable reason) {
		n1.linkDown(link, reason);
		n2.linkDown(link, reason);
	}

	@Override
	public void linkOK(NodeLink link) {
		n1.linkOK(link);
		n2.linkOK(link);
	}

	@Override
	public void connectionIsSlow(int tcpPortToOpen){
		// The instanceof checks let plain status listeners be combined without speed support; such
		// a listener just misses this notice.
		if(n1 instanceof ConnectionSpeedListener){
			((ConnectionSpeedListener)n1).connectionIsSlow(tcpPortToOpen);
		}
		if(n2 instanceof ConnectionSpeedListener){
			((ConnectionSpeedListener)n2).connectionIsSlow(tcpPortToOpen);
		}
	}
}
