package com.syrorio.sdesktop.client.settings;

import com.syrorio.sdesktop.client.settings.api.AbstractFireSessionSetting;
import com.syrorio.sdesktop.common.CaptureMode;
import com.syrorio.shelp.common.Language;

import utils.ostools.OS;
import utils.ostools.OSAny;

/**
 * The way the remote machine grabs its screen. The modes offered depend on the remote system
 * (SessionSettingUICreator reads remoteOS); the remote side falls back to the default where a
 * mode is not available.
 */
public class CaptureModeSessionSetting extends AbstractFireSessionSetting<CaptureMode> {

	/** The remote system, as last given to showForThisRemoteOS. */
	public OS remoteOS = OSAny.INSTANCE;

	public CaptureModeSessionSetting() {
		super(Language.get("TOOLS_CAPTURE_MODE"), CAPTURE_GROUP, null);
	}

	@Override
	public int getUniqueID() {
		return 15728660;
	}

	@Override
	public CaptureMode getDefaultValue() {
		return CaptureMode.DEFAULT;
	}

	@Override
	protected boolean fireTool(CaptureMode mode) {
		return sendStateToRemote(serialiseToString(mode));
	}

	@Override
	protected CaptureMode deserialiseFromString(String s) {
		try {
			return CaptureMode.fromIndex(Integer.parseInt(s.trim()));
		} catch (NumberFormatException x) {
			return CaptureMode.DEFAULT;
		}
	}

	@Override
	protected String serialiseToString(CaptureMode mode) {
		return String.valueOf((mode == null ? CaptureMode.DEFAULT : mode).getIndex());
	}

	@Override
	public boolean showForThisRemoteOS(OS remoteOS) {
		if (remoteOS != null)
			this.remoteOS = remoteOS;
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
