package com.syrorio.sdesktop.client.settings;

import com.syrorio.sdesktop.client.settings.api.AbstractOnOffSetting;
import com.syrorio.shelp.common.Language;

import utils.ostools.OS;

/**
 * Offers the technician's printers to the remote machine while the session runs.
 */
public class RemotePrintingSetting extends AbstractOnOffSetting {

	public RemotePrintingSetting() {
		super(Language.get("TOOLS_REMOTE_PRINTING"), GENERAL_GROUP, null);
	}

	@Override
	public int getUniqueID() {
		return 15728662;
	}

	@Override
	public boolean isOnByDefault() {
		return false;
	}

	@Override
	protected boolean toggleOnOffTool(boolean turnOn) {
		return sendStateToRemote(turnOn);
	}

	@Override
	public boolean showForThisRemoteOS(OS remoteOS) {
		return remoteOS.isWindowsInstance();
	}

	@Override
	public boolean isAdvanced() {
		return false;
	}

	@Override
	public boolean isTechnicianSideOnly() {
		return false;
	}
}
