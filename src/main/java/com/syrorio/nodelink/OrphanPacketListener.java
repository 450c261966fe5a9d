package com.syrorio.nodelink;

/**
 * Gets the packets a node receives for conversations it does not have open.
 */
public interface OrphanPacketListener {

	public void processOrphanPacket(byte[] pdat, int conv, Node fromNode, Node receivedBy);

	/**
	 * The least time between two calls for one conversation; orphans in between are dropped.
	 */
	public long getMaxRegularityInMs();

}
