/*
 * Records one message part awaiting acknowledgement, with its ack conversation, listener and retry
 * timing; a new block starts unacked with zero attempts.
 */
package com.syrorio.shelp.mdupload;

import valriza.message.Message;

/* ==============  continuous block manager for sending blocks ============== */
class BlockSend {
	public BlockSend(Message part, Long ack) {
		tosend = part;
		this.ackConversation = ack;
	}

	Long ackConversation;
	Message tosend;
	LossyClient.ResponseListener listener;
	long expectAckBy = 0;
	boolean acked = false;
	int attempts = 0;
	long lastAttempt = 0;
}
