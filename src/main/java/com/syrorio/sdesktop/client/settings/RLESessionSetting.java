package com.syrorio.sdesktop.client.settings;

import com.syrorio.CentralDebugging;
import com.syrorio.sdesktop.client.settings.api.AbstractOnOffSetting;
import com.syrorio.shelp.common.Language;

import utils.ostools.OS;

/**
 * Sends screen chunks colour run-length encoded. Both ends turn the same switch
 * (CentralDebugging.SCR_USE_COLOUR_RLE), so they read chunks alike.
 */
public class RLESessionSetting extends AbstractOnOffSetting {

	public RLESessionSetting() {
		super(Language.get("TOOLS_COLOUR_RLE"), TECH_ADV_GROUP, null);
	}

	@Override
	public int getUniqueID() {
		return 15728664;
	}

	@Override
	public boolean isOnByDefault() {
		return CentralDebugging.SCR_USE_COLOUR_RLE;
	}

	@Override
	protected boolean toggleOnOffTool(boolean turnOn) {
		if (!sendStateToRemote(turnOn))
			return false;
		CentralDebugging.SCR_USE_COLOUR_RLE = turnOn;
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
	public boolean isTechAdvancedTool() {
		return true;
	}

	@Override
	public boolean isTechnicianSideOnly() {
		return false;
	}
}
