package com.syrorio.sdesktop.client.settings;

import com.syrorio.sdesktop.client.settings.api.AbstractOnOffSetting;
import com.syrorio.sdesktop.interfaces.ToolsInterface;
import com.syrorio.shelp.common.Language;

import utils.ostools.OS;

/**
 * Forces the remote Windows machine to grab its screen the old way (no hardware assisted capture).
 */
public class LegacyCaptureSetting extends AbstractOnOffSetting {

	public LegacyCaptureSetting() {
		super(Language.get("TOOLS_LEGACY_CAPTURE"), CAPTURE_GROUP, null);
	}

	@Override
	public int getUniqueID() {
		return ToolsInterface.USE_OLD_STYLE_GRABS_ID;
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
		return true;
	}

	@Override
	public boolean isTechnicianSideOnly() {
		return false;
	}
}
