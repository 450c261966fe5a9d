package com.syrorio.sdesktop.server.controller.settings;

import com.syrorio.sdesktop.common.CaptureMode;

/**
 * The screen capture mode the technician prefers, and whether the legacy capture is forced.
 */
public class CaptureModeSetter {

	public static final CaptureModeSetter INSTANCE = new CaptureModeSetter();

	private volatile CaptureMode captureMode;
	private volatile boolean legacyForced;

	public void setCaptureMode(CaptureMode mode) {
		this.captureMode = mode;
	}

	public CaptureMode getCaptureMode() {
		return captureMode;
	}

	public void forceLegacy(boolean force) {
		this.legacyForced = force;
	}

	public boolean isLegacyForced() {
		return legacyForced;
	}
}
