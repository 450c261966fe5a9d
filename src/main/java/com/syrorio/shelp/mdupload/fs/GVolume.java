/*
 * A volume entry built on FTPVolume, sent in a Message as name, path and the isOSXRoot flag, in
 * that order.
 */
package com.syrorio.shelp.mdupload.fs;

import valriza.message.Message;

import utils.swing.components.path.elements.FTPVolume;

public class GVolume extends FTPVolume {
	public GVolume(String name, String path, boolean isOSXRoot) {
		super(name,path,isOSXRoot);
	}
	public Message toMessage() {
		Message m = new Message(783731299);
		m.append(name);
		m.append(path);
		m.append(isOSXRoot);
		return m;
	}
	/**
	 * Reads the three fields in append order and does not check the message type.
	 */
	public static GVolume fromMessage(Message m) {
		String name = m.getNextString();
		String path = m.getNextString();
		boolean root = m.getNextBoolean();
		return new GVolume(name,path,root);
	}
}
