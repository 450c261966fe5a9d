package com.syrorio.sdesktop.server.controller.settings;

/**
 * Whether this machine's sound is captured and sent to the technician (see SoundServer).
 */
public class CaptureAudio {

	public static final CaptureAudio INSTANCE = new CaptureAudio();

	private volatile boolean enabled;

	public void setEnabled(boolean enabled) {
		this.enabled = enabled;
	}

	public boolean isEnabled() {
		return enabled;
	}
}
