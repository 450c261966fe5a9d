/*
 * Asks for confirmation before a toolbox tool runs, with three message variants: one named
 * machine, a count of machines, or the current session. The "don't ask again" choice uses a single
 * property key, stored in session properties for the session variant and in tech properties for
 * the other two, so the two choices are kept separately.
 */
package com.syrorio.shelp.tech.toolbox;

import com.syrorio.shelp.common.Language;
import com.syrorio.shelp.common.properties.SessionProperties;
import com.syrorio.shelp.common.properties.TechProperties;
import com.syrorio.shelp.images.TechnicianIcons;
import com.syrorio.shelp.tech.utils.ConfirmationDialog;

import utils.swing.images.ImageLoader;

public class ToolBoxConfirmDialog extends ConfirmationDialog {

	/**
	 * True only for the single-argument constructor, which decides which property store the choice
	 * is read from and written to.
	 */
	private final boolean isSession;
	
	public ToolBoxConfirmDialog(String toolName, String machineName) {
		super(Language.get("TB_CONFIRM_T"), Language.get("TB_CONFIRM_M1", toolName, machineName), Language.get("TOOL_RUN"), Language.get("CANCEL"));
		this.setIcon(ImageLoader.getImageIcon(TechnicianIcons.TOOLBOX_PROPERTIES));
		this.isSession = false;
	}
	
	public ToolBoxConfirmDialog(String toolName) {
		super(Language.get("TB_CONFIRM_T"), Language.get("TB_CONFIRM_M3", toolName), Language.get("TOOL_RUN"), Language.get("CANCEL"));
		this.setIcon(ImageLoader.getImageIcon(TechnicianIcons.TOOLBOX_PROPERTIES));
		this.isSession = true;
	}
	
	public ToolBoxConfirmDialog(String toolName, int machineCount) {
		super(Language.get("TB_CONFIRM_T"), Language.get("TB_CONFIRM_M2", toolName, machineCount), Language.get("TOOL_RUN"), Language.get("CANCEL"));
		this.setIcon(ImageLoader.getImageIcon(TechnicianIcons.TOOLBOX_PROPERTIES));
		this.isSession = false;
	}
	
	@Override
	protected boolean isDontAskAgain() {
		// A missing property means the dialog is shown. Otherwise "true" in any letter case
		// suppresses it, and any other text shows it.
		String prop;
		if (isSession) {
			prop = SessionProperties.INSTANCE.getProp(TechProperties.PROP_TOOLBOX_CONFIRM);
		} else {
			prop = TechProperties.INSTANCE.getProp(TechProperties.PROP_TOOLBOX_CONFIRM);
		}
		if (prop == null) {
			return false;
		}
		return Boolean.parseBoolean(prop);
	}

	@Override
	protected void setDontAskAgain(boolean dontAskAgain) {
		if (isSession) {
			// Saves straight away, so the choice persists even if the dialog is not shown again.
			SessionProperties.INSTANCE.setPropAndSave(TechProperties.PROP_TOOLBOX_CONFIRM, Boolean.toString(dontAskAgain));
		} else {
			TechProperties.INSTANCE.setPropAndSave(TechProperties.PROP_TOOLBOX_CONFIRM, Boolean.toString(dontAskAgain));
		}
	}

}
