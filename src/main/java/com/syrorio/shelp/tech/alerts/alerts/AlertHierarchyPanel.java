/*
 * Specializes the generic hierarchy panel for groups of alert resource containers. It supplies the
 * superclass with a name, a typed array factory and the localized tooltip for the add-group
 * button.
 */
package com.syrorio.shelp.tech.alerts.alerts;

import com.syrorio.shelp.common.Language;
import com.syrorio.shelp.proxy.types.ResourceContainer;
import com.syrorio.shelp.tech.alerts.AlertPanelListener;
import com.syrorio.shelp.tech.alerts.ResourceContainerGroup;
import com.syrorio.shelp.tech.alerts.alerts.model.AlertTreeModel;
import com.syrorio.shelp.tech.hierarchy.ui.AbstractHierarchyPanel;

public class AlertHierarchyPanel extends AbstractHierarchyPanel<ResourceContainerGroup, ResourceContainer> {

	public AlertHierarchyPanel(AlertTreeModel machineModel, AlertPanelListener accessListener) {
		super("AlertHierarchyPanel", machineModel, accessListener);
	}
	
	/**
	 * Java cannot create an array of a type parameter, so the concrete group array is built here.
	 */
	@Override
	public ResourceContainerGroup[] initGroupArray(int size) {
		return new ResourceContainerGroup[size];
	}

	@Override
	public String getAddButtonTooltip() {
		return Language.get("ALERTS_NEW_GROUP_DESC");
	}

}
