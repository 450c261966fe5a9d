package com.syrorio.sdesktop.client.settings;

import com.syrorio.sdesktop.client.settings.api.AbstractOnOffSetting;
import com.syrorio.sdesktop.interfaces.ToolsInterface;
import com.syrorio.shelp.common.Language;

import utils.ostools.OS;

/**
 * Removes the remote desktop's wallpaper while the session runs, which makes the screen cheaper to send.
 */
public class WallpaperSetting extends AbstractOnOffSetting {

	public WallpaperSetting() {
		super(Language.get("TOOLS_WALLPAPER"), GRAPHICS_GROUP, null);
	}

	@Override
	public int getUniqueID() {
		return ToolsInterface.BLANK_WALLPAPER_ID;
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
		tools.setBackgroundImageState(turnOn);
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
