package com.syrorio.shelp.tech.alerts.alerts.contents.table;

import com.syrorio.shelp.proxy.types.ResourceContainer;
import com.syrorio.shelp.tech.alerts.AlertPanelListener;
import com.syrorio.shelp.tech.alerts.ResourceContainerGroup;
import com.syrorio.shelp.tech.alerts.alerts.model.AlertGroupStats;
import com.syrorio.shelp.tech.hierarchy.ui.GroupPanelLabel;

import java.awt.event.ActionEvent;

/**
 * This class extends {@link GroupPanelLabel} with the type parameters fitting to the alerts tab by defining {@link ResourceContainerGroup}
 * as <tt>T</tt> and {@link ResourceContainer} as <tt>P</tt>.
 * @see AlertGroupPanel
 */
public class AlertGroupPanelLabel extends GroupPanelLabel<ResourceContainerGroup, ResourceContainer> {

	private AlertPanelListener accessPanelListener;
	
	/**
	 * Creates a label for the given group.
	 * 
	 * @param accessPanelListener	the listener of the alerts panel
	 * @param group					the group to create the label for
	 * @param isFirstGroupAdded		whether this is the first group added
	 */
	public AlertGroupPanelLabel(AlertPanelListener accessPanelListener, ResourceContainerGroup group, boolean isFirstGroupAdded) {
		// Fields are assigned before initUI builds the label.
		this.group = group;
		this.accessPanelListener = accessPanelListener;
		this.initUI(isFirstGroupAdded);
	}

	/**
	 * Alert group labels have no actions, so events are ignored.
	 */
	@Override
	public void actionPerformed(ActionEvent arg0) {
		//there are no action events on the alert group panel labels
	}

	@Override
	public void updateWithNewStats() {
		AlertGroupStats gs = ((AlertGroupStats)group.getGroupStats());
	}
}
