package com.syrorio.shelp.mdupload;

import valriza.message.Message;

public interface LossyTransport {
	/**
	 * Declared to throw MessageTooLargeException for messages the transport cannot carry.
	 */
	public void sendMessage(LossyClient lossyClient, Message encMessage) throws MessageTooLargeException;

	public String getUnderlyingProtocolDescription();

	public boolean providesGuaranteedDelivery();
	
	// network link is a specific route to a specific destination
	public String getNetworkLinkID();
}
