package com.syrorio.sdesktop.client.settings;

import com.syrorio.sdesktop.client.settings.api.AbstractFireSessionSetting;
import com.syrorio.sdesktop.util.ScreenDataBatch;
import com.syrorio.shelp.common.Language;

import utils.ostools.OS;

/**
 * How hard the remote machine deflates the screen batches it sends (ScreenDataBatch), from 0
 * (fastest) up; levels above 9 are taken as 9.
 */
public class CompressionLevelSetting extends AbstractFireSessionSetting<Integer> {

	public CompressionLevelSetting() {
		super(Language.get("TOOLS_COMPRESSION_LEVEL"), TECH_ADV_GROUP, null);
	}

	@Override
	public int getUniqueID() {
		return 15728661;
	}

	@Override
	public Integer getDefaultValue() {
		return ScreenDataBatch.DEFLATER_COMPRESSION_EFFORT_LEVEL;
	}

	@Override
	protected boolean fireTool(Integer level) {
		return sendStateToRemote(serialiseToString(level));
	}

	@Override
	protected Integer deserialiseFromString(String s) {
		try {
			return Integer.valueOf(s.trim());
		} catch (NumberFormatException x) {
			return getDefaultValue();
		}
	}

	@Override
	protected String serialiseToString(Integer level) {
		int l = level == null ? getDefaultValue() : level;
		return String.valueOf(Math.max(0, Math.min(9, l)));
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
