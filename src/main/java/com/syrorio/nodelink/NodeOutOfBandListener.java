package com.syrorio.nodelink;

/**
 * Gets the out-of-band data of the packets a node hands to the reader of a conversation.
 */
public interface NodeOutOfBandListener {

	public void outOfBandData(String key, byte[] data);

}
