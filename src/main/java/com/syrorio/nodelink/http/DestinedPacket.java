package com.syrorio.nodelink.http;

import com.syrorio.nodelink.Node;

/**
 * A packet waiting to be sent, with the node it comes from.
 */
public class DestinedPacket {

	Node node;
	byte[] data;

	public DestinedPacket(Node node, byte[] data) {
		this.node = node;
		this.data = data;
	}

	public Node getNode() {
		return node;
	}

	public byte[] getData() {
		return data;
	}
}
