/*
 * Header label for a server-event group panel, which stores its listener and group and then builds
 * its UI; actions and new stats cause no visible change.
 */
package com.syrorio.shelp.tech.alerts.events.server.contents;

import com.syrorio.shelp.proxy.types.ResourceContainer;
import com.syrorio.shelp.tech.alerts.AlertPanelListener;
import com.syrorio.shelp.tech.alerts.ResourceContainerGroup;
import com.syrorio.shelp.tech.alerts.alerts.model.AlertGroupStats;
import com.syrorio.shelp.tech.hierarchy.ui.GroupPanelLabel;

import java.awt.event.ActionEvent;

public class ServerEventsGroupPanelLabel extends GroupPanelLabel<ResourceContainerGroup, ResourceContainer> {
	private AlertPanelListener accessPanelListener;

	public ServerEventsGroupPanelLabel(AlertPanelListener accessPanelListener, ResourceContainerGroup group, boolean isFirstGroupAdded) {
		// The group field, inherited from GroupPanelLabel, is set before initUI so the UI build
		// can read it.
		this.group = group;
		this.accessPanelListener = accessPanelListener;
		initUI(isFirstGroupAdded);
	}

	@Override
	public void actionPerformed(ActionEvent arg0) {}

	@Override
	public void updateWithNewStats() {
		AlertGroupStats stats = (AlertGroupStats) group.getGroupStats();
	}
}
