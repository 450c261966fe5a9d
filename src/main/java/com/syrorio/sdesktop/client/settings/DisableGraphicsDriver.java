package com.syrorio.sdesktop.client.settings;

import com.syrorio.sdesktop.client.settings.api.AbstractOnOffSetting;
import com.syrorio.sdesktop.interfaces.ToolsInterface;
import com.syrorio.shelp.common.Language;

import utils.ostools.OS;

/**
 * Switches the remote Windows machine to its basic display driver while the session runs, for drivers that keep the screen from being grabbed.
 */
public class DisableGraphicsDriver extends AbstractOnOffSetting {

	public DisableGraphicsDriver() {
		super(Language.get("TOOLS_DISABLE_GRAPHICS_DRIVER"), GRAPHICS_GROUP, null);
	}

	@Override
	public int getUniqueID() {
		return ToolsInterface.DISABLE_GRAPHICS_DRIVER;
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
		tools.setGraphicsDriverDisabled(turnOn);
		return true;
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
