/*
 * Holds an API token's text, description and timestamps, and converts it to and from a Message in
 * the order token, description, lastAccessed, created.
 */
package com.syrorio.shelp.proxy.techclient;

import valriza.message.Message;

public class APIToken {

	public APIToken(long creationTime) {
		created = creationTime;
	}
	public APIToken() {
		created = System.currentTimeMillis();
	}
	
	// RPC-Serialised fields
	public String token;
	public String description;
	public long lastAccessed;
	public long created;
	
	// Other fields
	transient public Object metadata;
	
	public APIToken(Message m) {
		token = m.getNextString();
		description = m.getNextString();
		lastAccessed = m.getNextLong();
		// created is read only if present, so an older message without it leaves created at 0.
		if (m.hasNext())
			created = m.getNextLong();
	}

	
	public Message toMessage() {
		Message m = new Message();
		m.append(token);
		m.append(description);
		m.append(lastAccessed);
		m.append(created);
		return m;
	}

}
