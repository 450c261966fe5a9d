package com.syrorio.sdesktop.client.settings;

import com.syrorio.CentralDebugging;
import com.syrorio.sdesktop.client.settings.api.AbstractOnOffSetting;
import com.syrorio.shelp.common.Language;

import utils.ostools.OS;

/**
 * Caches screen chunks on both ends, so a chunk seen before is sent as its key. Both ends turn the
 * same switch (CentralDebugging.CACHE_ALL_CHUNKS).
 */
public class ScreenCacheSessionSetting extends AbstractOnOffSetting {

	public ScreenCacheSessionSetting() {
		super(Language.get("TOOLS_SCREEN_CACHE"), TECH_ADV_GROUP, null);
	}

	@Override
	public int getUniqueID() {
		return 15728663;
	}

	@Override
	public boolean isOnByDefault() {
		return CentralDebugging.CACHE_ALL_CHUNKS;
	}

	@Override
	protected boolean toggleOnOffTool(boolean turnOn) {
		if (!sendStateToRemote(turnOn))
			return false;
		CentralDebugging.CACHE_ALL_CHUNKS = turnOn;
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
