package com.syrorio.shelp.proxy;

import valriza.message.Message;

/**
 * A running presentation as listed to technicians: its name, description, password, whether it
 * is forced secure, has started, asks attendees for details, and how many attendees it has.
 */
public class DemoInfo {

	public String name;
	public String desc;
	public String pass;
	public boolean secure;
	public boolean started;
	public boolean details;
	public int attendeeCount;

	public Message toMessage() {
		Message m = new Message();
		m.append(name);
		m.append(desc);
		m.append(pass);
		m.append(secure);
		m.append(started);
		m.append(details);
		m.append(attendeeCount);
		return m;
	}

	public void fromMessage(Message m) {
		name = m.getAsString(0);
		desc = m.getAsString(1);
		pass = m.getAsString(2);
		secure = m.getAsBoolean(3);
		started = m.getAsBoolean(4);
		details = m.getAsBoolean(5);
		attendeeCount = m.getAsInt(6);
	}

	@Override
	public String toString() {
		return name;
	}
}
