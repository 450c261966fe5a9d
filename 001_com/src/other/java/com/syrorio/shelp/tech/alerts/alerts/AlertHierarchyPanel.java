/*
 * Displays the group hierarchy for alerts. It supplies the typed array factory, the add-group
 * tooltip and the move policy to the generic hierarchy panel.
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
    @Override
    public ResourceContainerGroup[] initGroupArray(int size) {
	return new ResourceContainerGroup[size];
    }
    @Override
    protected boolean moveIsProhibited(ResourceContainer machine) {
	// Moves between groups are permitted for every alert.
	return false;
    }
    @Override
    public String getAddButtonTooltip() {
	return Language.get("ALERTS_NEW_GROUP_DESC");
    }
}
