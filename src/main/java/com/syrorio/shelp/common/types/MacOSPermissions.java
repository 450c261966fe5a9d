package com.syrorio.shelp.common.types;

import valriza.message.Message;

/**
 * Which of the permissions remote control needs the remote macOS machine has granted this app.
 */
public class MacOSPermissions {
	public boolean hasAccessibility;
	public boolean hasScreenRecording;

	public MacOSPermissions(boolean hasAccessibility, boolean hasScreenRecording) {
		this.hasAccessibility = hasAccessibility;
		this.hasScreenRecording = hasScreenRecording;
	}

	public Message toMessage() {
		Message m = new Message();
		m.append(hasAccessibility);
		m.append(hasScreenRecording);
		return m;
	}

	public static MacOSPermissions fromMessage(Message m) {
		return new MacOSPermissions(m.getNextBoolean(), m.getNextBoolean());
	}

	@Override
	public String toString() {
		return "MacOSPermissions (accessibility=" + hasAccessibility + ", screen recording=" + hasScreenRecording + ")";
	}
}
