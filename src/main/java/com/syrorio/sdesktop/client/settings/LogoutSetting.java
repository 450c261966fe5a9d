package com.syrorio.sdesktop.client.settings;

import com.syrorio.sdesktop.client.settings.api.AbstractOnOffSetting;
import com.syrorio.shelp.common.Language;

import utils.ostools.OS;

/**
 * Logs the remote user out when the last technician leaves the session.
 */
public class LogoutSetting extends AbstractOnOffSetting {

	public LogoutSetting() {
		super(Language.get("TOOLS_LOGOUT"), SECURITY_GROUP, null);
	}

	@Override
	public int getUniqueID() {
		return 251658548;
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
		return true;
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
