package com.syrorio.sdemo;

import valriza.message.Message;

/**
 * One attendee of a presentation, as the server lists them to the presenting technician.
 */
public class AttendeeInfo {

	public String id;
	public String name;
	public String email;
	public long joined;
	public boolean sessioned;

	public Message toMessage() {
		Message m = new Message();
		m.append(id);
		m.append(name);
		m.append(email);
		m.append(joined);
		m.append(sessioned);
		return m;
	}

	public void fromMessage(Message m) {
		id = m.getNextString();
		name = m.getNextString();
		email = m.getNextString();
		joined = m.getNextLong();
		sessioned = m.getNextBoolean();
	}

	public String toString() {
		return name;
	}
}
