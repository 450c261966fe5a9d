/*
 * A chat, with its name inherited, plus the text of its last message.
 */
package com.syrorio.shelp.common.chat;

public class ChatSummary extends AbstractChat{
	
	public String lastMessage;

}
