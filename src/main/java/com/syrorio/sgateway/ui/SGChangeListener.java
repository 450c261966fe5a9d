package com.syrorio.sgateway.ui;

import java.io.IOException;

/**
 * The change listener of the service configuration panels, with the checks of the macOS
 * permissions the service needs (accessibility and screen recording).
 */
public interface SGChangeListener extends com.syrorio.sgateway.config.panels.SGChangeListener {
	public void checkMacOSAccessibility() throws IOException;
	public void checkMacOSScreenRecording() throws IOException;
	/** The number of permissions still missing. */
	public int checkMacOSPermissions() throws IOException;
}
