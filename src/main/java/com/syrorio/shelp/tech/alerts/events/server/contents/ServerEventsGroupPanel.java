/*
 * Group panel for one ResourceContainerGroup in the server events list. It places a
 * ServerEventsTable in the centre of the panel and carries out AbstractGroupPanel's selection and
 * lookup hooks through that table and its selection model. Update notifications for this group are
 * passed to the group's element list in one batch. Group add, remove and change notifications are
 * ignored, and the heading is an AlertGroupPanelLabel.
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
import java.awt.Rectangle;
import java.util.Objects;

import javax.swing.ListSelectionModel;

public class ServerEventsGroupPanel extends AbstractGroupPanel<ResourceContainerGroup, ResourceContainer> implements AlertModelChangeListener {

	/**
	 * Assigned in initUI only after the superclass constructor returns.
	 */
	private ServerEventsTable machineTable;

	public ServerEventsGroupPanel(ServerEventsTreeModel machineModel, ResourceContainerGroup group, AlertPanelListener accessPanelListener, boolean isFirstGroupAdded, AbstractGroupsList<ResourceContainerGroup, ResourceContainer> groupsList, boolean showMachineIcons) {
		super(machineModel, group, accessPanelListener, isFirstGroupAdded, groupsList);
		initUI(machineModel, accessPanelListener);
	}

	private void initUI(ServerEventsTreeModel machineModel, AlertPanelListener accessPanelListener) {
		// Passing this lets the table reach the groups list for shared selection; group and
		// rootComponent come from the superclass.
		machineTable = new ServerEventsTable(machineModel, group, accessPanelListener, this);
		rootComponent.add(machineTable.getRootComponent(), BorderLayout.CENTER);
	}

	@Override
	public boolean isEmpty() {
		return machineTable.isEmpty();
	}

	@Override
	public void groupsRemoved(ResourceContainerGroup parentGroup, ResourceContainerGroup[] removedChildren, int[] removedIndices) { }

	@Override
	public void groupsAdded(ResourceContainerGroup parentGroup, ResourceContainerGroup[] insertedChildren, int[] insertedIndices) { }

	@Override
	public void groupsChanged(ResourceContainerGroup parentGroup, ResourceContainerGroup[] insertedChildren, int[] insertedIndices) { }

	@Override
	protected void selectAllElementsInGroup(ResourceContainerGroup machineGroup) {
		// Selects every row in this panel's table; the machineGroup argument is not consulted.
		machineTable.getRootComponent().selectAll();
	}

	@Override
	protected void selectElements(boolean selectAfterAnchorRow) {
		// Extends from the anchor to the last row, or from the first row to the anchor. For
		// example, anchor 2 in 5 rows gives 2..4 when true and 0..2 when false.
		ListSelectionModel selectionModel = machineTable.getRootComponent().getSelectionModel();
		int anchorSelectionIndex = selectionModel.getAnchorSelectionIndex();
		if(selectAfterAnchorRow) {
			selectionModel.setSelectionInterval(anchorSelectionIndex, machineTable.getRootComponent().getRowCount() - 1);
		} else {
			selectionModel.setSelectionInterval(0, anchorSelectionIndex);
		}
	}

	@Override
	public void machinesChanged(ResourceContainerGroup parentGroup, ResourceContainer[] inserted, ResourceContainer[] removed, ResourceContainer[] updated, Machine.MachineChanges updateResults) {
		// Only changes for this panel's own group are handled, and of those only updated elements;
		// inserted and removed arrays are ignored here.
		if(Objects.equals(parentGroup, group)) {
			if(updated != null) {
				// Updates are sent inside one batch, and finally ends the batch even if a
				// notification throws.
				group.getElements().startBatch();
				try {
					for(ResourceContainer m : updated) {
						group.getElements().notifyElementUpdate(m);
					}
				} finally {
					group.getElements().endBatch();
				}
			}
		}
	}

	@Override
	protected void clearSelection() {
		machineTable.getRootComponent().clearSelection();
	}

	@Override
	public void selectLastElement() {
		// On an empty table, row is 0, so the interval passed is (-1, -1).
		int row = machineTable.getRootComponent().getRowCount();
		machineTable.getRootComponent().getSelectionModel().setSelectionInterval(row - 1, row-1);
	}

	@Override
	public void selectFirstElement() {
		machineTable.getRootComponent().getSelectionModel().setSelectionInterval(0, 0);
	}

	public void grabFocus() {
		machineTable.getRootComponent().requestFocusInWindow();
	}

	@Override
	protected boolean allElementsSelected() {
		// An empty table counts as all selected, because 0 equals 0.
		return machineTable.getRootComponent().getSelectedRowCount() == machineTable.getRootComponent().getRowCount();
	}

	@Override
	public ResourceContainer[] getSelectedElements() {
		return machineTable.getSelectedAlerts();
	}

	@Override
	public void ensureElementIsSelected(ResourceContainerGroup group, ResourceContainer machine) {
		machineTable.select(machine);
	}

	public Rectangle getElementBounds(ResourceContainer alert) {
		// Uses the column 0 cell rectangle, including intercell spacing, found by the element's
		// index in the group list.
		return machineTable.getRootComponent().getCellRect(group.getElements().indexOf(alert), 0, true);
	}

	@Override
	protected GroupPanelLabel<ResourceContainerGroup, ResourceContainer> initLabel(HierarchyPanelListener panelListener, ResourceContainerGroup group,
			boolean isFirstGroupAdded) {
		return new AlertGroupPanelLabel((AlertPanelListener) panelListener, group, isFirstGroupAdded);
	}

	public void processRemoval() {
		// Detaches only the table's own listener from its model, unlike
		// ServerEventsTable.processRemoval, which removes all model listeners.
		machineTable.getRootComponent().getModel().removeTableModelListener(machineTable.getRootComponent());
	}
}
