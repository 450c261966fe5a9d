package com.syrorio.sdesktop.client.settings;

import com.syrorio.sdesktop.client.settings.api.AbstractOnOffSetting;
import com.syrorio.sdesktop.interfaces.ToolsInterface;
import com.syrorio.shelp.common.Language;

import utils.ostools.OS;

/**
 * Keeps the remote machine's num lock as the technician's keyboard has it, by sending the locking key state with the input.
 */
public class DisableNumlockSetting extends AbstractOnOffSetting {

	public DisableNumlockSetting() {
		super(Language.get("TOOLS_DISABLE_NUMLOCK"), CONTROL_GROUP, null);
	}

	@Override
	public int getUniqueID() {
		return ToolsInterface.DISABLE_NUMLOCK;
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
		tools.setAlterNumLock(turnOn);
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
		return false;
	}
}
