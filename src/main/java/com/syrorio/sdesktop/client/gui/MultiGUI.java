package com.syrorio.sdesktop.client.gui;

import com.syrorio.sdesktop.interfaces.ClientUserInterface;

import java.util.ArrayList;

/**
 * The session windows open in this process. Closing the technician console asks each of them to
 * close first.
 */
public class MultiGUI {

	private static final ArrayList<MultiGUI> OPEN = new ArrayList<MultiGUI>();

	private final ClientUserInterface gui;

	public MultiGUI(ClientUserInterface gui) {
		this.gui = gui;
		synchronized (OPEN) {
			OPEN.add(this);
		}
	}

	public void closed() {
		synchronized (OPEN) {
			OPEN.remove(this);
		}
	}

	/**
	 * Asks every open session window to close; true when all of them did (or none was open).
	 */
	public static boolean checkAndQuitSessions() {
		MultiGUI[] open;
		synchronized (OPEN) {
			open = OPEN.toArray(new MultiGUI[0]);
		}
		for (MultiGUI m : open) {
			if (!m.gui.quit())
				return false;
			m.closed();
		}
		return true;
	}

	/** Shows the messages (null entries are left out) over the remote screen for timeout ms. */
	public void setCentreGreyOverlay(String[] messages, long timeout, boolean showProgress) {
		StringBuilder sb = new StringBuilder();
		for (String s : messages)
			if (s != null)
				sb.append(sb.length() > 0 ? "\n" : "").append(s);
		gui.setCentreGreyOverlay(sb.toString(), timeout);
	}
}
