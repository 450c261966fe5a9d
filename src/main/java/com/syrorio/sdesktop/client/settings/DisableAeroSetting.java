package com.syrorio.sdesktop.client.settings;

import com.syrorio.sdesktop.client.settings.api.AbstractOnOffSetting;
import com.syrorio.sdesktop.interfaces.ToolsInterface;
import com.syrorio.shelp.common.Language;

import utils.ostools.OS;

/**
 * Turns the remote Windows desktop composition (Aero) effects off while the session runs.
 */
public class DisableAeroSetting extends AbstractOnOffSetting {

	public DisableAeroSetting() {
		super(Language.get("TOOLS_DISABLE_AERO"), GRAPHICS_GROUP, null);
	}

	@Override
	public int getUniqueID() {
		return ToolsInterface.DISABLE_AERO_ID;
	}

	@Override
	public boolean isOnByDefault() {
		return false;
	}

	@Override
	protected boolean toggleOnOffTool(boolean turnOn) {
		ToolsInterface tools = getCurrentToolsInterface();
		if (tools == null)
			return false;
		tools.setAeroEffectsState(turnOn);
		return true;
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
