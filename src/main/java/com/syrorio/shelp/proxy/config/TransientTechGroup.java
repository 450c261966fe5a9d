/*
 * A lightweight copy of a TechGroup's ID and name, for sending in a Message. fromMessage reads the
 * ID from index 0 and the name from index 1, the order in which toMessage appends them. fromGroup
 * takes the plain group name rather than TechGroup's app-profile display text.
 */
package com.syrorio.shelp.proxy.config;

import java.io.IOException;

import valriza.message.Message;

public class TransientTechGroup {

	public int uniqueID;
	public String name;

	public TransientTechGroup() {}
	
	public TransientTechGroup(int id, String name) {
		this.uniqueID = id;
		this.name = name;
	}
	
	public static TransientTechGroup fromGroup(TechGroup g) {
		TransientTechGroup group = new TransientTechGroup();
		group.uniqueID = g.getGroupID();
		group.name = g.getName();
		return group;
	}
	
	public static TransientTechGroup fromMessage(Message m) throws IOException {
		TransientTechGroup user = new TransientTechGroup();
		int i = 0;
		user.uniqueID = m.getAsInt(i++);
		user.name = m.getAsString(i++);
		return user;
	}

	public Message toMessage() {
		Message m = new Message();
		m.append(uniqueID);
		m.append(name);
		return m;
	}
	
	public String toString() {
		return name;
	}

	public String getName() {
		return name;
	}

	public int getGroupID() {
		return uniqueID;
	}
	
}
