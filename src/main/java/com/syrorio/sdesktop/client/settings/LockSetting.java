package com.syrorio.sdesktop.client.settings;

import com.syrorio.sdesktop.client.settings.api.AbstractOnOffSetting;
import com.syrorio.sdesktop.interfaces.ToolsInterface;
import com.syrorio.shelp.common.Language;
import com.syrorio.shelp.proxy.TechGroupPermissions;

import utils.ostools.OS;
import utils.swing.images.ImageLoader;

/**
 * Locks the remote desktop when the last technician leaves the session.
 */
public class LockSetting extends AbstractOnOffSetting {

	public LockSetting() {
		super(Language.get("TOOLS_LOCK"), SECURITY_GROUP, ImageLoader.getImageIcon("images/svg/general/lock.svg,16"));
	}

	@Override
	public int getUniqueID() {
		return ToolsInterface.LOCK_DESKTOP_ID;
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
		tools.setLockDesktop(turnOn);
		return true;
	}

	/**
	 * A group that must lock the machine gets the lock switched on, and no switch to turn it off.
	 */
	@Override
	public boolean isPermitted(TechGroupPermissions permissions) {
		if (!permissions.mustLockMachineOnLogout())
			return allowed;
		if (!currentState)
			toolActioned();
		return false;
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
