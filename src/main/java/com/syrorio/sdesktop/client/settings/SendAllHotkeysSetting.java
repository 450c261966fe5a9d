package com.syrorio.sdesktop.client.settings;

import com.syrorio.sdesktop.client.settings.api.AbstractOnOffSetting;
import com.syrorio.sdesktop.interfaces.ToolsInterface;
import com.syrorio.shelp.common.Language;

import utils.ostools.OS;

/**
 * Sends every hotkey (Alt+Tab, Alt+F4 and the session window's own) to the remote machine instead of handling some locally.
 */
public class SendAllHotkeysSetting extends AbstractOnOffSetting {

	public SendAllHotkeysSetting() {
		super(Language.get("TOOLS_SEND_ALL_HOTKEYS"), CONTROL_GROUP, null);
	}

	@Override
	public int getUniqueID() {
		return ToolsInterface.SEND_ALL_HOTKEYS_ID;
	}

	@Override
	public boolean isOnByDefault() {
		return false;
	}

	@Override
	protected boolean toggleOnOffTool(boolean turnOn) {
		if (ui == null)
			return false;
		ui.sendAllHotkeysToRemoteMachine(turnOn);
		return true;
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
		return true;
	}
}
