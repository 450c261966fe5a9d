package com.syrorio.sdesktop.client.settings;

import com.syrorio.sdesktop.client.settings.api.AbstractOnOffSetting;
import com.syrorio.sdesktop.interfaces.ToolsInterface;
import com.syrorio.shelp.common.Language;

import dortanix.hidden.JWNativeAPI;

import utils.ostools.OS;

/**
 * Catches the technician's system keys (the Windows key, Alt+Tab) with the native keyboard hook so
 * they go to the remote machine. Only a Windows technician has the hook; elsewhere the switch
 * stays off.
 */
public class CaptureKeys extends AbstractOnOffSetting {

	public CaptureKeys() {
		super(Language.get("TOOLS_CAPTURE_KEYS"), CONTROL_GROUP, null);
	}

	@Override
	public int getUniqueID() {
		return ToolsInterface.CAPTURE_KEYS_ID;
	}

	@Override
	public boolean isOnByDefault() {
		return OS.isWindows();
	}

	@Override
	protected boolean toggleOnOffTool(boolean turnOn) {
		JWNativeAPI api = OS.isWindows() ? JWNativeAPI.getInstance() : null;
		if (api == null)
			return !turnOn;
		api.setKeyboardHookEnabled(turnOn);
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
