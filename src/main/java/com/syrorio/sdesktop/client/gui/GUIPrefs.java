package com.syrorio.sdesktop.client.gui;

import java.util.HashMap;

/**
 * Which panels the technician has on, kept separately for the windowed and the full screen
 * layout. get throws NullPointerException for a preference never set.
 */
public class GUIPrefs {

	private final HashMap<String, Boolean> prefs = new HashMap<String, Boolean>();

	public boolean get(String pref) {
		return prefs.get(pref);
	}

	public void set(String pref, boolean value) {
		prefs.put(pref, value);
	}

	public boolean exists(String pref) {
		return prefs.containsKey(pref);
	}
}
