package com.syrorio.sdesktop.client.settings;

import com.syrorio.sdesktop.client.settings.api.AbstractOnOffSetting;
import com.syrorio.shelp.common.Language;

import utils.ostools.OS;

/**
 * Shows the remote machine's pointer shape over the remote screen (AsyncCommandsController reads
 * showRemoteCursor). Off, the technician's own pointer is shown.
 */
public class CaptureCursor extends AbstractOnOffSetting {

	/** Whether pointer shapes the remote machine sends are shown. */
	public static volatile boolean showRemoteCursor = true;

	public CaptureCursor() {
		super(Language.get("TOOLS_CAPTURE_CURSOR"), CAPTURE_GROUP, null);
	}

	@Override
	public int getUniqueID() {
		return 15728650;
	}

	@Override
	public boolean isOnByDefault() {
		return true;
	}

	@Override
	protected boolean toggleOnOffTool(boolean turnOn) {
		showRemoteCursor = turnOn;
		if (!turnOn && ui != null)
			ui.setRemoteCursor(null);
		return true;
	}

	@Override
	public boolean showForThisRemoteOS(OS remoteOS) {
		return true;
	}

	@Override
	public boolean isAdvanced() {
		return true;
	}

	@Override
	public boolean isTechnicianSideOnly() {
		return true;
	}
}
