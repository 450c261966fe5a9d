/*
 * Callback interface that takes received bytes together with the transport, an optional ack
 * conversation and a CommsBreakdownSource.
 */
package com.syrorio.shelp.mdupload;

import com.syrorio.shelp.proxy.utils.CommsBreakdownSource;

public interface LossyMessageHandler {
	public void handleAsyncMessage(byte[] dec, LossyTransport transport, Long ackConversation, CommsBreakdownSource src);
}
