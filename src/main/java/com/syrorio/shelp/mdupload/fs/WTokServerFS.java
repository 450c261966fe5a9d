package com.syrorio.shelp.mdupload.fs;

import com.syrorio.shelp.util.WebTransactor;

import java.io.IOException;

import valriza.message.Message;

/**
 * The server's own file system (machine ID "SG_Server"), reached through a session's web
 * transaction token instead of a technician connection.
 */
public class WTokServerFS extends AbstractTechFS {
	private final WebTransactor wtrans;

	public WTokServerFS(WebTransactor wtrans) {
		this.wtrans = wtrans;
	}

	/**
	 * The server runs the request and answers 1 only when it succeeded.
	 */
	@Override
	protected void sendMessage(Message m) throws Exception {
		Message w = new Message(47000);
		w.append(SERVER_MACHINE_ID);
		w.append(m);
		Message ret = wtrans.doSecureWebTransaction(w);
		if (ret == null || ret.getType() != 1) {
			throw new IOException("Server refused FS message " + m.getType());
		}
	}

	/**
	 * The server answers 1 with the file system's reply inside; an error reply (1589723184)
	 * carries the reason, which is thrown.
	 */
	@Override
	protected Message transactMessage(Message m) throws Exception {
		Message w = new Message(48000);
		w.append(SERVER_MACHINE_ID);
		w.append(m);
		Message ret = wtrans.doSecureWebTransaction(w);
		if (ret == null || ret.getType() != 1) {
			throw new IOException("Server refused FS message " + m.getType());
		}
		Message back = ret.getAsMessage(0);
		if (back != null && back.getType() == 1589723184) {
			throw new IOException(back.getNextString());
		}
		return back;
	}
}
