package com.syrorio.sdesktop.client.settings;

import com.syrorio.sdesktop.client.settings.api.AbstractFireSessionSetting;
import com.syrorio.sdesktop.util.ScreenDataBatch;
import com.syrorio.shelp.common.Language;

import utils.ostools.OS;

/**
 * Switches how the remote machine compresses screen batches, by ScreenDataBatch.CompressionType
 * index (0 none, 1 deflate). The button sends 0, for links where compressing costs more than it
 * saves; zstd itself is not among the types this build sends.
 */
public class ZStdSetting extends AbstractFireSessionSetting<Integer> {

	public ZStdSetting() {
		super(Language.get("TOOLS_ZSTD"), TECH_ADV_GROUP, null);
	}

	@Override
	public int getUniqueID() {
		return 15728665;
	}

	@Override
	public Integer getDefaultValue() {
		return ScreenDataBatch.CompressionType.DEFLATE.ordinal();
	}

	@Override
	protected boolean fireTool(Integer type) {
		return sendStateToRemote(serialiseToString(type));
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
	protected String serialiseToString(Integer type) {
		return String.valueOf(type == null ? getDefaultValue() : type);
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
