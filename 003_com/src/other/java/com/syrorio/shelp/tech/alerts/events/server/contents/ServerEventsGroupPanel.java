/*
 * Shows one group of server events as a table inside a group panel and keeps the table's selection
 * in step with the shared groups list. The constructor builds a ServerEventsTable on the group's
 * element list and places it in the panel's root component. The selection hooks used by the base
 * class (select all, first, last, around the anchor, clear) are applied to that table's selection
 * model. Update notices for this group are replayed into the group's element list inside one
 * batch.
 */
package com.syrorio.shelp.tech.alerts.events.server.contents;

import com.syrorio.shelp.proxy.types.Machine;
import com.syrorio.shelp.proxy.types.ResourceContainer;
import com.syrorio.shelp.tech.access.HierarchyPanelListener;
import com.syrorio.shelp.tech.alerts.AlertPanelListener;
import com.syrorio.shelp.tech.alerts.ResourceContainerGroup;
import com.syrorio.shelp.tech.alerts.alerts.contents.table.AlertGroupPanelLabel;
import com.syrorio.shelp.tech.alerts.alerts.model.AlertModelChangeListener;
import com.syrorio.shelp.tech.alerts.events.server.model.ServerEventsTreeModel;
import com.syrorio.shelp.tech.hierarchy.ui.AbstractGroupPanel;
import com.syrorio.shelp.tech.hierarchy.ui.AbstractGroupsList;
import com.syrorio.shelp.tech.hierarchy.ui.GroupPanelLabel;

import java.awt.BorderLayout;

import javax.swing.ListSelectionModel;

public class ServerEventsGroupPanel extends AbstractGroupPanel<ResourceContainerGroup, ResourceContainer> implements AlertModelChangeListener {
	private ServerEventsTable machineTable;

	public ServerEventsGroupPanel(ServerEventsTreeModel machineModel, ResourceContainerGroup group, AlertPanelListener accessPanelListener, boolean isFirstGroupAdded,
			AbstractGroupsList<ResourceContainerGroup, ResourceContainer> groupsList, boolean showMachineIcons) {
		super(machineModel, group, accessPanelListener, isFirstGroupAdded, groupsList);
		// The table is created only after the super constructor has run, and it receives this
		// panel so it can reach the groups list for cross-group selection.
		machineTable = new ServerEventsTable(machineModel, group, accessPanelListener, this);
		// rootComponent comes from AbstractGroupPanel, and the table fills its centre region.
		rootComponent.add(machineTable.getRootComponent(), BorderLayout.CENTER);
	}

	@Override
	public boolean isEmpty() {
		return machineTable.isEmpty();
	}

	@Override
	public void groupsRemoved(ResourceContainerGroup parentGroup, ResourceContainerGroup[] removedChildren, int[] removedIndices) {}

	@Override
	public void groupsAdded(ResourceContainerGroup parentGroup, ResourceContainerGroup[] insertedChildren, int[] insertedIndices) {}

	@Override
	public void groupsChanged(ResourceContainerGroup parentGroup, ResourceContainerGroup[] insertedChildren, int[] insertedIndices) {}

	@Override
	protected void selectAllElementsInGroup(ResourceContainerGroup machineGroup) {
		// The machineGroup argument is not used, because this panel holds only one table and
		// selecting all of its rows covers the whole group.
		machineTable.getRootComponent().selectAll();
	}

	@Override
	protected void selectElements(boolean selectAfterAnchorRow) {
		ListSelectionModel selectionModel = machineTable.getRootComponent().getSelectionModel();
		// The anchor is the row where the last range selection started, and it splits the table
		// into the part before it and the part after it.
		int anchorSelectionIndex = selectionModel.getAnchorSelectionIndex();
		if (selectAfterAnchorRow) {
			// For example, with anchor 3 and 8 rows, a selection after the anchor covers rows 3 to
			// 7, while the other branch covers rows 0 to 3.
			selectionModel.setSelectionInterval(anchorSelectionIndex, machineTable.getRootComponent().getRowCount() - 1);
		} else
			selectionModel.setSelectionInterval(0, anchorSelectionIndex);
	}

	@Override
	public void machinesChanged(ResourceContainerGroup parentGroup, ResourceContainer[] inserted, ResourceContainer[] removed, ResourceContainer[] updated,
			Machine.MachineChanges updateResults) {
		// The group is matched by identity first and then by equals, with null checks, and only
		// the updated array is handled, so inserted and removed elements are ignored here.
		if ((parentGroup == group || (parentGroup != null && group != null && parentGroup.equals(group))) && updated != null) {
			// Each update notice is sent inside one batch, and endBatch sits in finally so the
			// batch is closed even if a notice throws.
			group.getElements().startBatch();
			try {
				for (ResourceContainer m : updated) {
					group.getElements().notifyElementUpdate(m);
				}
			} finally {
				group.getElements().endBatch();
			}
		}
	}

	@Override
	protected void clearSelection() {
		machineTable.getRootComponent().clearSelection();
	}

	@Override
	protected void selectLastElement() {
		int row = machineTable.getRootComponent().getRowCount();
		// The last row index is the row count minus one, so a table of 5 rows selects row 4.
		machineTable.getRootComponent().getSelectionModel().setSelectionInterval(row - 1, row - 1);
	}

	@Override
	protected void selectFirstElement() {
		machineTable.getRootComponent().getSelectionModel().setSelectionInterval(0, 0);
	}

	@Override
	protected boolean allElementsSelected() {
		// Every row counts as selected when the selected count equals the row count, so an empty
		// table (0 == 0) reports true.
		return machineTable.getRootComponent().getSelectedRowCount() == machineTable.getRootComponent().getRowCount();
	}

	@Override
	public ResourceContainer[] getSelectedElements() {
		return machineTable.getSelectedAlerts();
	}

	@Override
	public void ensureElementIsSelected(ResourceContainerGroup group, ResourceContainer machine) {
		// The group argument is not used, and the element is found by its position in this table's
		// list.
		machineTable.select(machine);
	}

	@Override
	protected GroupPanelLabel<ResourceContainerGroup, ResourceContainer> initLabel(HierarchyPanelListener panelListener, ResourceContainerGroup group, boolean isFirstGroupAdded) {
		// The label is an AlertGroupPanelLabel, so the listener passed in must be an
		// AlertPanelListener or the cast throws.
		return new AlertGroupPanelLabel((AlertPanelListener) panelListener, group, isFirstGroupAdded);
	}
}
