/*
 * Announces that a chat user is typing. toMessage appends displayName after the inherited fields,
 * and loadFromMessage reads it back in that same order.
 */
package com.syrorio.sdesktop.server.controller.requests.asyncserver;

import valriza.message.Message;

import utils.transaction.messages.TypedSerialisableMessage;

public class CommandChatIsTyping extends TypedSerialisableMessage {

	public String displayName;

	@Override
	public Message toMessage() {
		Message m = super.toMessage();
		m.append(displayName);
		return m;
	}

	@Override
	public void loadFromMessage(Message m) {
		super.loadFromMessage(m);
		displayName = m.getNextString();
	}
}
