package com.syrorio.sdesktop.server.controller;

import com.syrorio.sdesktop.interfaces.GC;
import com.syrorio.sdesktop.interfaces.MSG;
import com.syrorio.sdesktop.interfaces.ServerPart;
import com.syrorio.sdesktop.interfaces.ServerUserInterface;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

import utils.message.MessageReader;
import utils.message.MessageWriter;
import valriza.message.Message;

/**
 * The session chat. A line from the technician (MESSAGE_SEND: text, user, host) goes through the
 * controller to the customer's window and back to every connected technician, this one included.
 */
public class ChatServer extends Thread implements MSG, GC, ServerPart {

	private final SDesktopServerInstance instance;
	private final SDesktopServerController controller;
	private final ServerUserInterface gui;
	private final MessageReader min;
	private final MessageWriter mout;
	private final String username;
	private volatile boolean die = false;

	public ChatServer(SDesktopServerInstance instance, SDesktopServerController controller, ServerUserInterface gui, InputStream in,
			OutputStream out, String username, String hostname) {
		super("ChatServer");
		this.instance = instance;
		this.controller = controller;
		this.gui = gui;
		this.min = new MessageReader(in);
		this.mout = new MessageWriter(out);
		this.username = username;
		controller.registerUser(username, hostname);
	}

	public void die() {
		die = true;
	}

	public void broadcastMessage(Message m) throws IOException {
		mout.write(m);
	}

	public void run() {
		Message m = null;
		try {
			while (!die) {
				m = min.read();
				if (m.getType() == MESSAGE_SEND)
					controller.broadcastMessage(m);
			}
		} catch (IOException e) {
			System.out.println("[ChatServer] " + e);
		} catch (Throwable e) {
			System.out.println("(Chat Server) LAST MESSAGE:" + m);
			e.printStackTrace();
		}
		controller.unregisterUser(username);
		instance.died();
	}
}
