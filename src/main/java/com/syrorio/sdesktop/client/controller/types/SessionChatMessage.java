package com.syrorio.sdesktop.client.controller.types;

/**
 * One chat line of a session: the text, who sent it and from which host, and when.
 */
public class SessionChatMessage {

	public final String message;
	public final String sender;
	public final String host;
	public final long time;

	public SessionChatMessage(String message, String sender, String host, long time) {
		this.message = message;
		this.sender = sender;
		this.host = host;
		this.time = time;
	}

	public String toString() {
		return sender + ": " + message;
	}
}
