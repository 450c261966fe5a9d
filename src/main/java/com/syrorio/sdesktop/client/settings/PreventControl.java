package com.syrorio.sdesktop.client.settings;

import com.syrorio.sdesktop.client.settings.api.AbstractOnOffSetting;
import com.syrorio.sdesktop.interfaces.ToolsInterface;
import com.syrorio.shelp.common.Language;

import utils.ostools.OS;

/**
 * Blocks the remote user's keyboard and mouse while the technician works. BlankDesktopSetting
 * turns it on with the blank screen and back afterwards.
 */
public class PreventControl extends AbstractOnOffSetting {

	public PreventControl() {
		super(Language.get("TOOLS_PREVENT_CONTROL"), SECURITY_GROUP, null);
	}

	@Override
	public int getUniqueID() {
		return ToolsInterface.PREVENT_CONTROL_ID;
	}

	@Override
	public boolean isOnByDefault() {
		return false;
	}

	/**
	 * Also called by BlankDesktopSetting, which changes the remote state without a click; the
	 * state shown follows.
	 */
	@Override
	protected boolean toggleOnOffTool(boolean turnOn) {
		ToolsInterface tools = getCurrentToolsInterface();
		if (tools == null)
			return false;
		tools.setBlockControlState(turnOn);
		currentState = turnOn;
		if (buttonUI != null)
			buttonUI.update();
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
		return false;
	}
}
