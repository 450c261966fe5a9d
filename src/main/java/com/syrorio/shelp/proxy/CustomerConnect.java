package com.syrorio.shelp.proxy;

import bcutil.BCUtil;

import com.syrorio.nodelink.NodeLink;

/**
 * A waiting customer's link and its session encryption, handed over when a technician takes the
 * customer from the queue.
 */
public class CustomerConnect {

	public final NodeLink nodelink;
	public final BCUtil bcutil;

	public CustomerConnect(NodeLink nodelink, BCUtil bcutil) {
		this.nodelink = nodelink;
		this.bcutil = bcutil;
	}
}
