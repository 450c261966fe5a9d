/*
 * List of group panels for server events. It creates one ServerEventsGroupPanel per group,
 * installs one ServerEventsTableHeader as the scroll pane's column header, and supplies the icon
 * and texts shown when there is no content. Selection changes are passed to the hierarchy
 * listener, with ServerEventAlertSelection as the selection object. Element changes are handed to
 * each group panel's machinesChanged, which keeps only updates for its own group.
 */
package com.syrorio.shelp.tech.alerts.events.server.contents;

import com.syrorio.shelp.common.Language;
import com.syrorio.shelp.images.TechnicianIcons;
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
	 * One header for the whole list; its width drives the static column layout shared by the rows.
	 */
	private ServerEventsTableHeader header = new ServerEventsTableHeader();

	public ServerEventsTableGroupList(AlertPanelListener alertPanelListener) {
		super(alertPanelListener);
	}

	@Override
	public void groupsChanged(ResourceContainerGroup parentGroup, ResourceContainerGroup[] insertedChildren, int[] insertedIndices) { }

	@Override
	protected void notifySelectionChange(TreeSelection<ResourceContainerGroup, ResourceContainer> selection) {
		// Forwards the combined selection to the hierarchy listener with this list as the source.
		hierarchyPanelListener.setSelectedElements(this, selection, true);
	}

	@Override
	protected AbstractGroupPanel<ResourceContainerGroup, ResourceContainer> createGroupPanel(
			AbstractTreeModel<ResourceContainerGroup, ResourceContainer> groupInterface, 
			ResourceContainerGroup group, HierarchyPanelListener accessPanelListener,
			boolean isFirstAdded, 
			AbstractGroupsList<ResourceContainerGroup, ResourceContainer> groupsList, 
			boolean showMachineIcons) {
		// The casts require the tree model to be a ServerEventsTreeModel and the listener an
		// AlertPanelListener, or a ClassCastException follows.
		return new ServerEventsGroupPanel((ServerEventsTreeModel) groupInterface, group, (AlertPanelListener) accessPanelListener, isFirstAdded, groupsList, showMachineIcons);
	}

	@Override
	protected Color getBackground() {
		// Background comes from the look and feel's table background, so the gaps between group
		// panels match the tables.
		return UIManager.getColor("Table.background");
	}

	@Override
	protected void addHeading() {
		// As the column header view, the header stays in place while the rows scroll vertically.
		rootScrollPane.setColumnHeaderView(header);
	}

	@Override
	protected TreeSelection<ResourceContainerGroup, ResourceContainer> initTreeSelection() {
		return new ServerEventAlertSelection();
	}

	@Override
	protected void elementsAreShowing(List<ResourceContainer> elements) { }

	@Override
	protected void addToGroupPanel(AbstractGroupPanel<ResourceContainerGroup, ResourceContainer> groupPanel, ResourceContainerGroup parent, ResourceContainer[] inserted, ResourceContainer[] removed, ResourceContainer[] updated, Machine.MachineChanges updateResults) {
		// All change arrays are passed on, and the group panel filters them by group.
		groupPanel.machinesChanged(parent, inserted, removed, updated, updateResults);
	}

	@Override
	protected Icon getNoContentIcon() {
		// Shows the disabled variant of the large flag icon in the empty state.
		return ImageLoader.getImageIconDisabled(TechnicianIcons.ALERT_LARGE_FLAG);
	}

	@Override
	protected String getNoContentText() {
		// Localized main and secondary empty-state texts specific to event alerts.
		return Language.get("ALERT_PANEL_NO_EVENT_ALERTS");
	}

	@Override
	protected String getNoContentSubText() {
		return Language.get("ALERT_PANEL_NO_EVENT_ALERTS_DESC");
	}

	/**
	 * Nothing needs to happen after elements are painted.
	 */
	@Override
	protected void elementsHaveBeenPainted(RunOnSilentThreadLock paintedLock, AbstractTreeModel<ResourceContainerGroup, ResourceContainer> groupInterface,
			AbstractGroupsList<ResourceContainerGroup, ResourceContainer> abstractGroupsList) { }
}
