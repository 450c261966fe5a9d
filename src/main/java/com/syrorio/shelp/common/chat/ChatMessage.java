/*
 * Reads one chat entry from a Message: it skips a type byte, then reads the sender ID, text,
 * timestamp and index in that order.
 */
package com.syrorio.shelp.common.chat;

import valriza.message.Message;

public class ChatMessage {
	
	private int techUserID;
	private String message;
	private long timestamp;
	private int index;
	
	public static ChatMessage fromMessage(Message message){
		ChatMessage result = new ChatMessage();
		// skip the leading type byte
		message.getNextByte();
		result.techUserID = message.getNextInt();
		result.message = message.getNextString();
		result.timestamp = message.getNextLong();
		result.index = message.getNextInt();
		return result;
	}

}
