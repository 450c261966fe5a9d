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

	/**
	 * Held while a large message is sent in parts, so parts of two large messages do not mix.
	 */
	public default Object getLargeSendLock() {
		return this;
	}
}
