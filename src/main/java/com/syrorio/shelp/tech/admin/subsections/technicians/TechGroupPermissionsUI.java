package com.syrorio.shelp.tech.admin.subsections.technicians;

import com.syrorio.shelp.proxy.config.MergedTechGroup;
import com.syrorio.shelp.proxy.techclient.TechClient;

/**
 * The group permissions editor, also able to show what a technician in several groups may do.
 * A read-only one shows the permissions with every control disabled.
 */
public class TechGroupPermissionsUI extends GroupPermissionsUI {

	private final boolean readOnly;

	public TechGroupPermissionsUI(AdminGroups.ValidationListener validationListener, TechClient techClient, boolean readOnly) {
		super(validationListener);
		setTechClient(techClient);
		this.readOnly = readOnly;
	}

	/**
	 * Shows the permissions the merged groups give together.
	 */
	public void load(MergedTechGroup mergedGroup) {
		load(mergedGroup.getPermissions(), null, mergedGroup.getRequestAccessTimeout());
		if (readOnly) {
			// With no group selected every control is disabled.
			checkEnabled(null);
		}
	}
}
