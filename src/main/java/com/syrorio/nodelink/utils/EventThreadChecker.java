package com.syrorio.nodelink.utils;

import javax.swing.SwingUtilities;

/**
 * Made by a blocking stream; warns when that happens on the Swing event thread, where a later
 * blocking read or write would freeze the user interface.
 */
public class EventThreadChecker {

	public EventThreadChecker() {
		if (SwingUtilities.isEventDispatchThread()) {
			new Exception("[EventThreadChecker] Blocking stream created on the event thread").printStackTrace();
		}
	}
}
