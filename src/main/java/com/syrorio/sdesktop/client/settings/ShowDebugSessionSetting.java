package com.syrorio.sdesktop.client.settings;

import com.syrorio.sdesktop.client.settings.api.AbstractFireSessionSetting;
import com.syrorio.shelp.common.Language;

import java.util.Properties;

import utils.ostools.OS;

/**
 * Opens the debugging windows on the remote machine (ToolServer.showDebugWindows). A one-off
 * action: nothing is saved or replayed.
 */
public class ShowDebugSessionSetting extends AbstractFireSessionSetting<Integer> {

	public ShowDebugSessionSetting() {
		super(Language.get("TOOLS_SHOW_DEBUG"), TECH_ADV_GROUP, null);
	}

	@Override
	public int getUniqueID() {
		return 15728666;
	}

	@Override
	public Integer getDefaultValue() {
		return 0;
	}

	@Override
	protected boolean fireTool(Integer value) {
		return sendStateToRemote(serialiseToString(value));
	}

	@Override
	protected Integer deserialiseFromString(String s) {
		return 0;
	}

	@Override
	protected String serialiseToString(Integer value) {
		return "0";
	}

	@Override
	public void loadFrom(Properties props, boolean applySettings) {
		loadedInitialState = true;
	}

	@Override
	public void saveTo(Properties props) {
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
