package com.syrorio.sdesktop.util;

/**
 * Remembers when input from the technician last reached this machine.
 */
public class HumanInputTracker {

	private volatile long lastInput = 0;

	public void inputReceived() {
		lastInput = System.currentTimeMillis();
	}

	public long mostRecentAffectiveInput() {
		return lastInput;
	}
}
