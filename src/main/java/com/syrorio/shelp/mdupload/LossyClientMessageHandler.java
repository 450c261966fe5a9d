/*
 * Callback interface invoked with a Message received over a LossyTransport and its
 * CommsBreakdownSource.
 */
package com.syrorio.shelp.mdupload;

import com.syrorio.shelp.proxy.utils.CommsBreakdownSource;

import valriza.message.Message;

public interface LossyClientMessageHandler {
	public void lossyMessageReceived(LossyTransport transport, Message m, CommsBreakdownSource src);
}
