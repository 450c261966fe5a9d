/*
 * Machine version of the generic hierarchy panel: it supplies typed group arrays and the
 * add-button tooltip, and ties hierarchy editing to one permission.
 */
package com.syrorio.shelp.tech.access;

import com.syrorio.shelp.common.Language;
import com.syrorio.shelp.proxy.TechGroupPermissions;
import com.syrorio.shelp.proxy.types.Machine;
import com.syrorio.shelp.tech.access.model.machine.MachineGroup;
import com.syrorio.shelp.tech.access.model.machine.MachineTreeModel;
import com.syrorio.shelp.tech.hierarchy.ui.AbstractHierarchyPanel;

public class MachineHierarchyPanel extends AbstractHierarchyPanel<MachineGroup, Machine> {
	
	public MachineHierarchyPanel(MachineTreeModel machineModel,  AccessPanelListener accessListener) {
		super("MachineHierarchyPanel", machineModel,  accessListener);
	}


	/**
	 * The generic base cannot create a MachineGroup array itself, since Java forbids new on a
	 * generic array type.
	 */
	@Override
	public MachineGroup[] initGroupArray(int size) {
		return new MachineGroup[size];
	}


	@Override
	protected String getAddButtonTooltip() {
		return Language.get("MACHINES_NEW_GROUP_DESC");
	}


	/**
	 * The right to edit the hierarchy follows the permission to manage persistent connections.
	 */
	public void updateUIWithPermissions(TechGroupPermissions permissions) {
		super.setCanManageHierarchy(permissions.canManagePersistentConnections());	
	}

}
