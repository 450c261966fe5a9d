/*
 * Receives the outcome of the alert panels' actions: single deletes, updates and creation, bulk
 * removal, and requests to show a machine, on top of the hierarchy panel callbacks.
 */
package com.syrorio.shelp.tech.alerts;

import com.syrorio.shelp.proxy.types.ResourceContainer;
import com.syrorio.shelp.tech.access.HierarchyPanelListener;

public interface AlertPanelListener extends HierarchyPanelListener<ResourceContainerGroup, ResourceContainer>{

	public void alertDeleted(ResourceContainer alert);

	public void alertUpdated(ResourceContainer alert);

	public void alertCreated(ResourceContainer alert);

	public void showMachineInUI(String machineName);

	public void removeAlerts(ResourceContainer[] alerts);

}
