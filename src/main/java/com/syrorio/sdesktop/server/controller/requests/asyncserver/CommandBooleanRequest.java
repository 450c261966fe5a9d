/*
 * Base for requests that carry one boolean. toMessage appends on after the inherited fields, and
 * loadFromMessage reads it back in that same order.
 */
package com.syrorio.sdesktop.server.controller.requests.asyncserver;

import valriza.message.Message;

import utils.transaction.messages.TypedSerialisableMessage;

public abstract class CommandBooleanRequest extends TypedSerialisableMessage {

	public boolean on;

	@Override
	public Message toMessage() {
		Message m = super.toMessage();
		m.append(on);
		return m;
	}

	@Override
	public void loadFromMessage(Message m) {
		super.loadFromMessage(m);
		on = m.getNextBoolean();
	}
}
