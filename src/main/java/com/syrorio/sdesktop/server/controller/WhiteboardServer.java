package com.syrorio.sdesktop.server.controller;

import com.syrorio.sdesktop.interfaces.GC;
import com.syrorio.sdesktop.interfaces.MSG;
import com.syrorio.sdesktop.interfaces.ServerPart;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

import javax.imageio.ImageIO;

import utils.message.MessageReader;
import utils.message.MessageWriter;
import valriza.message.Message;

/**
 * Keeps the technician's whiteboard (WBRD_SEND carries it as an image) for the customer's window,
 * and passes whiteboards on to the technician.
 */
public class WhiteboardServer extends Thread implements MSG, GC, ServerPart {

	private final SDesktopServerInstance instance;
	private final SDesktopServerController controller;
	private final MessageReader min;
	private final MessageWriter mout;
	private volatile boolean die = false;

	public WhiteboardServer(SDesktopServerInstance instance, SDesktopServerController controller, InputStream in, OutputStream out, String username) {
		super("WhiteboardServer");
		this.instance = instance;
		this.controller = controller;
		this.min = new MessageReader(in);
		this.mout = new MessageWriter(out);
	}

	public void die() {
		die = true;
	}

	public void broadcastWhiteboard(Message m) throws IOException {
		mout.write(m);
	}

	public void run() {
		Message m = null;
		try {
			while (!die) {
				m = min.read();
				if (m.getType() == WBRD_SEND)
					instance.setWhiteboard(ImageIO.read(new ByteArrayInputStream((byte[]) m.get(0))));
			}
		} catch (IOException e) {
			System.out.println("[WhiteboardServer] " + e);
		} catch (Throwable e) {
			System.out.println("(Whiteboard Server) LAST MESSAGE:" + m);
			e.printStackTrace();
		}
		instance.died();
	}
}
