/*
 * Callbacks through which alert panels report deletions, updates, creations and removal requests,
 * and ask the UI to show a machine by name.
 */
package com.syrorio.shelp.tech.alerts;

import com.syrorio.shelp.proxy.types.ResourceContainer;
import com.syrorio.shelp.tech.access.HierarchyPanelListener;

public interface AlertPanelListener extends HierarchyPanelListener<ResourceContainerGroup, ResourceContainer>
{
	void alertsDeleted(ResourceContainer... alerts);
	void alertsUpdated(ResourceContainer alert);
	void alertCreated(ResourceContainer alert);
	void showMachineInUI(String machineName);
	void removeAlerts(ResourceContainer[] alerts);
}
