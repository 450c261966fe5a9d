package com.syrorio.sdesktop.server.controller;

import com.syrorio.sdesktop.interfaces.GC;
import com.syrorio.sdesktop.interfaces.MSG;
import com.syrorio.sdesktop.interfaces.ServerPart;
import com.syrorio.sdesktop.util.ClipboardUtil;
import com.syrorio.utils.CompressionUtil;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

import utils.message.MessageReader;
import utils.message.MessageWriter;
import valriza.message.Message;

/**
 * Exchanges clipboard text with the technician (see ClipboardController). Text travels compressed.
 */
public class ClipboardServer extends Thread implements MSG, GC, ServerPart {

	private final SDesktopServerInstance instance;
	private final SDesktopServerController controller;
	private final MessageReader min;
	private final MessageWriter mout;
	private volatile boolean die = false;

	public ClipboardServer(SDesktopServerInstance instance, SDesktopServerController controller, InputStream in, OutputStream out) {
		super("ClipboardServer");
		this.instance = instance;
		this.controller = controller;
		this.min = new MessageReader(in);
		this.mout = new MessageWriter(out);
	}

	public void die() {
		die = true;
	}

	public void run() {
		Message m = null;
		try {
			while (!die) {
				m = min.read();
				int type = m.getType();
				if (type == CLIP_PUTSTRING || type == CLIP_PUTSTRING_AND_PASTE) {
					ClipboardUtil.setClipboardAsText(CompressionUtil.decompressString((byte[]) m.get(0), "UTF-8"));
					if (type == CLIP_PUTSTRING_AND_PASTE && instance.getInputServer() != null)
						instance.getInputServer().sendPasteKeys();
				} else if (type == CLIP_GETSTRING) {
					Message r = new Message(CLIP_PUTSTRING);
					r.append(CompressionUtil.compressString(text(), "UTF-8"));
					mout.write(r);
				} else if (type == CLIP_SAVE) {
					Message r = new Message(CLIP_PACKETS_START);
					r.append(m.getAsString(0));
					mout.write(r);
					r = new Message(CLIP_PACKET_STRING);
					r.append(text());
					mout.write(r);
					mout.write(new Message(CLIP_PACKETS_END));
				}
			}
		} catch (IOException e) {
			System.out.println("[ClipboardServer] " + e);
		} catch (Throwable e) {
			System.out.println("(Clipboard Server) LAST MESSAGE:" + m);
			e.printStackTrace();
		}
		instance.died();
	}

	private static String text() {
		try {
			return ClipboardUtil.getClipboardAsText();
		} catch (Exception x) {
			return "";
		}
	}
}
