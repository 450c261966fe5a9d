/*
 * Carries a trial-licence request: name, company, email address and server ID. toMessage writes
 * these four strings and loadFromMessage reads them back in the same order. The public constructor
 * leaves serverID null.
 */
package com.syrorio.shelp.licence.requests;

import valriza.message.Message;

import utils.message.MessageSerialisable;

public class TrialRequest implements MessageSerialisable {

	private TrialRequest() {
	}

	public TrialRequest(String name, String emailAddress, String company) {
		
		this.name = name;
		this.emailAddress = emailAddress;
		this.company = company;
	}

	public String name;
	public String company;
	public String emailAddress;
	public String serverID;

	/**
	 * The write order must match the read order in loadFromMessage.
	 */
	@Override
	public Message toMessage() {

		Message m = new Message(199100);

		m.append(name);
		m.append(company);
		m.append(emailAddress);
		m.append(serverID);

		return m;
	}

	@Override
	public void loadFromMessage(Message m) {

		this.name = m.getNextString();
		this.company = m.getNextString();
		this.emailAddress = m.getNextString();
		this.serverID = m.getNextString();
	}
}
