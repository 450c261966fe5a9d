package com.syrorio.nodelink;

/**
 * A numbered channel between two nodes; packets are queued and read per conversation.
 */
public class NodeLinkConversation {

	public final int key;
	public final Integer OBJKEY;

	public NodeLinkConversation(int key) {
		this.key = key;
		this.OBJKEY = Integer.valueOf(key);
	}

	@Override
	public boolean equals(Object o) {
		return o instanceof NodeLinkConversation && ((NodeLinkConversation) o).key == key;
	}

	@Override
	public int hashCode() {
		return key;
	}

	@Override
	public String toString() {
		return Integer.toString(key);
	}
}
