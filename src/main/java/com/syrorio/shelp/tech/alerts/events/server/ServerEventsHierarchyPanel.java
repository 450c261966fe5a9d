/*
 * Tree panel listing server-event groups and their alerts. It binds the generic hierarchy panel to
 * ResourceContainerGroup and ResourceContainer and passes in its own identifier, the tree model
 * and the listener.
 */
package com.syrorio.shelp.tech.alerts.events.server;

import com.syrorio.shelp.common.Language;
import com.syrorio.shelp.proxy.types.ResourceContainer;
import com.syrorio.shelp.tech.alerts.AlertPanelListener;
import com.syrorio.shelp.tech.alerts.ResourceContainerGroup;
import com.syrorio.shelp.tech.alerts.events.server.model.ServerEventsTreeModel;
import com.syrorio.shelp.tech.hierarchy.ui.AbstractHierarchyPanel;

public class ServerEventsHierarchyPanel extends AbstractHierarchyPanel<ResourceContainerGroup, ResourceContainer> {

	public ServerEventsHierarchyPanel(ServerEventsTreeModel machineModel, AlertPanelListener accessListener) {
		super("ServerEventsHierarchyPanel", machineModel, accessListener);
	}

	@Override
	public ResourceContainerGroup[] initGroupArray(int size) {
		return new ResourceContainerGroup[size];
	}

	/**
	 * Tooltip text for the add button, looked up through Language.
	 */
	public String getAddButtonTooltip() {
		return Language.get("EVENTS_NEW_GROUP_DESC");
	}

}
