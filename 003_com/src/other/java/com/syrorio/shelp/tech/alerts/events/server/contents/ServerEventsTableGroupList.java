/*
 * Lists server-event groups, building a ServerEventsGroupPanel for each group and showing a fixed
 * column header above them. Selection changes are passed to the alert panel listener. Machine
 * change notices are forwarded to the matching group panel, and an empty-state icon and localised
 * texts are supplied for when there is nothing to show. Hooks that this view has no use for are
 * left empty.
 */
package com.syrorio.shelp.tech.alerts.events.server.contents;

import com.syrorio.shelp.common.Language;
import com.syrorio.shelp.images.Icons;
import com.syrorio.shelp.proxy.types.Machine;
import com.syrorio.shelp.proxy.types.ResourceContainer;
import com.syrorio.shelp.tech.access.HierarchyPanelListener;
import com.syrorio.shelp.tech.alerts.AlertPanelListener;
import com.syrorio.shelp.tech.alerts.ResourceContainerGroup;
import com.syrorio.shelp.tech.alerts.alerts.utils.ServerEventAlertSelection;
import com.syrorio.shelp.tech.alerts.events.server.model.ServerEventsTreeModel;
import com.syrorio.shelp.tech.hierarchy.model.AbstractTreeModel;
import com.syrorio.shelp.tech.hierarchy.ui.AbstractGroupPanel;
import com.syrorio.shelp.tech.hierarchy.ui.AbstractGroupsList;
import com.syrorio.shelp.tech.hierarchy.utils.TreeSelection;

import java.awt.Color;
import java.util.List;

import javax.swing.Icon;
import javax.swing.UIManager;

import utils.progtools.RunOnSilentThreadLock;
import utils.swing.images.ImageLoader;

public class ServerEventsTableGroupList extends AbstractGroupsList<ResourceContainerGroup, ResourceContainer> {
	/**
	 * The header is created once for the whole list and placed into the scroll pane by addHeading.
	 */
	private ServerEventsTableHeader header = new ServerEventsTableHeader();

	public ServerEventsTableGroupList(AlertPanelListener alertPanelListener) {
		super(alertPanelListener);
	}

	@Override
	protected void notifySelectionChange(TreeSelection<ResourceContainerGroup, ResourceContainer> selection) {
		((AlertPanelListener) hierarchyPanelListener).setSelectedElements(this, selection, true);
	}

	@Override
	protected AbstractGroupPanel<ResourceContainerGroup, ResourceContainer> createGroupPanel(AbstractTreeModel<ResourceContainerGroup, ResourceContainer> groupInterface, ResourceContainerGroup group, HierarchyPanelListener accessPanelListener, boolean isFirstAdded, AbstractGroupsList<ResourceContainerGroup, ResourceContainer> groupsList, boolean showMachineIcons) {
		// Both casts require the model to be a ServerEventsTreeModel and the listener to be an
		// AlertPanelListener, or they throw ClassCastException.
		return new ServerEventsGroupPanel((ServerEventsTreeModel) groupInterface, group, (AlertPanelListener) accessPanelListener, isFirstAdded, groupsList, showMachineIcons);
	}

	@Override
	protected Color getBackground() {
		// The area behind the group panels uses the look-and-feel table background so it matches
		// the table rows.
		return UIManager.getColor("Table.background");
	}

	@Override
	protected void addHeading() {
		// As the scroll pane's column header, the header stays in view while the groups scroll
		// vertically.
		rootScrollPane.setColumnHeaderView(header);
	}

	@Override
	protected TreeSelection<ResourceContainerGroup, ResourceContainer> initTreeSelection() {
		// Selections are collected in a ServerEventAlertSelection.
		return new ServerEventAlertSelection();
	}

	@Override
	protected void elementsAreShowing(List<ResourceContainer> elements) {}

	@Override
	protected void elementsHaveBeenPainted(RunOnSilentThreadLock paintedLock, AbstractTreeModel<ResourceContainerGroup, ResourceContainer> groupInterface, AbstractGroupsList<ResourceContainerGroup, ResourceContainer> abstractGroupsList) {}

	@Override
	protected void addToGroupPanel(AbstractGroupPanel<ResourceContainerGroup, ResourceContainer> groupPanel, ResourceContainerGroup parent, ResourceContainer[] inserted,
			ResourceContainer[] removed, ResourceContainer[] updated, Machine.MachineChanges updateResults) {

		// The panel's machinesChanged acts only on the updated array for its own group.
		groupPanel.machinesChanged(parent, inserted, removed, updated, updateResults);
	}

	@Override
	protected Icon getNoContentIcon() {
		// The empty-state icon is the disabled form of the large alert flag.
		return ImageLoader.getImageIconDisabled(Icons.ALERT_LARGE_FLAG);
	}

	@Override
	protected String getNoContentText() {
		return Language.get("ALERT_PANEL_NO_EVENT_ALERTS");
	}

	@Override
	protected String getNoContentSubText() {
		return Language.get("ALERT_PANEL_NO_EVENT_ALERTS_DESC");
	}

	@Override
	public void groupsChanged(ResourceContainerGroup parentGroup, ResourceContainerGroup[] insertedChildren, int[] insertedIndices) {

	}
}
