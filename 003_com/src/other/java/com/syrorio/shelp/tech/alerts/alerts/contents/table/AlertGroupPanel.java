package com.syrorio.shelp.tech.alerts.alerts.contents.table;

import com.syrorio.shelp.proxy.types.LocatedAlert;
import com.syrorio.shelp.proxy.types.Machine;
import com.syrorio.shelp.proxy.types.ResourceContainer;
import com.syrorio.shelp.tech.access.HierarchyPanelListener;
import com.syrorio.shelp.tech.alerts.AlertPanelListener;
import com.syrorio.shelp.tech.alerts.ResourceContainerGroup;
import com.syrorio.shelp.tech.alerts.alerts.model.AlertModelChangeListener;
import com.syrorio.shelp.tech.alerts.alerts.model.AlertTreeModel;
import com.syrorio.shelp.tech.hierarchy.ui.AbstractGroupPanel;
import com.syrorio.shelp.tech.hierarchy.ui.AbstractGroupsList;
import com.syrorio.shelp.tech.hierarchy.ui.GroupPanelLabel;

import java.awt.BorderLayout;

import javax.swing.ListSelectionModel;

/**
 * This class extends {@link AbstractGroupPanel} with the type parameters fitting to the alerts tab by defining {@link ResourceContainerGroup}
 * as <tt>T</tt> and {@link ResourceContainer} as <tt>P</tt>. It stores an instance of {@link AlertTable} for displaying the
 * alerts in a table. The UI will be basically one {@link GroupPanelLabel} showing the title of the group and behind it a table showing all
 * the alerts.
 * @see AbstractGroupPanel
 * @see AlertTable
 */
public class AlertGroupPanel extends AbstractGroupPanel<ResourceContainerGroup, ResourceContainer> implements AlertModelChangeListener {
	
	/**
	 * Holds this group's alerts. Emptiness and selection of the panel are those of this table.
	 */
	private AlertTable machineTable;

	public AlertGroupPanel(AlertTreeModel machineModel, ResourceContainerGroup group, AlertPanelListener accessPanelListener, boolean isFirstGroupAdded, AbstractGroupsList<ResourceContainerGroup, ResourceContainer> groupsList, boolean showMachineIcons, AlertLiveInfoProvider alertInfo) {
		super(machineModel, group, accessPanelListener, isFirstGroupAdded, groupsList);
		machineTable = new AlertTable(machineModel, group, accessPanelListener, this, alertInfo);
		rootComponent.add(machineTable.getRootComponent(), BorderLayout.CENTER);
	}

	@Override
	public boolean isEmpty() {
		return machineTable.isEmpty();
	}
	
	@Override
	public void groupsRemoved(ResourceContainerGroup parentGroup, ResourceContainerGroup[] removedChildren, int[] removedIndices) {
		//this group panel only holds alerts and therefore doesn't react to this
	}

	@Override
	public void groupsAdded(ResourceContainerGroup parentGroup, ResourceContainerGroup[] insertedChildren, int[] insertedIndices) {
		//this group panel only holds alerts and therefore doesn't react to this
	}
	
	@Override
	public void groupsChanged(ResourceContainerGroup parentGroup, ResourceContainerGroup[] insertedChildren, int[] insertedIndices) {
		//this group panel only holds alerts and therefore doesn't react to this
	}

	@Override
	protected void selectAllElementsInGroup(ResourceContainerGroup machineGroup) {
		machineTable.getRootComponent().selectAll();
	}

	@Override
	protected void selectElements(boolean selectAfterAnchorRow) {
		ListSelectionModel selectionModel = machineTable.getRootComponent().getSelectionModel();
		int anchorSelectionIndex = selectionModel.getAnchorSelectionIndex();
		if(selectAfterAnchorRow) {
			// Extends from the anchor row through the last row, or from the first row through the
			// anchor.
			selectionModel.setSelectionInterval(anchorSelectionIndex, machineTable.getRootComponent().getRowCount() - 1);
		} else {//select before
			selectionModel.setSelectionInterval(0, anchorSelectionIndex);
		}
	}

	@Override
	public void machinesChanged(ResourceContainerGroup parentGroup, ResourceContainer[] inserted, ResourceContainer[] removed, ResourceContainer[] updated, Machine.MachineChanges updateResults) {
		//propagates updates of this group's alerts to its table
		if(parentGroup == group || (parentGroup != null && group != null && parentGroup.equals(group))) {
			if(updated != null) {
				((ResourceContainerGroup)group).getElements().startBatch();
				try {
					for(ResourceContainer m: updated) {
						((ResourceContainerGroup)group).getElements().notifyElementUpdate(m);
					}
				} finally {
					((ResourceContainerGroup)group).getElements().endBatch();
				}
			}
		}
	}

	@Override
	protected void clearSelection() {
		machineTable.getRootComponent().clearSelection();
	}
	
	@Override
	protected void selectLastElement() {
		// The last row index is the count minus one; for example, 5 rows select row 4.
		int row = machineTable.getRootComponent().getRowCount();
		machineTable.getRootComponent().getSelectionModel().setSelectionInterval(row - 1, row - 1);
	}

	@Override
	protected void selectFirstElement() {
		machineTable.getRootComponent().getSelectionModel().setSelectionInterval(0, 0);
	}

	@Override
	protected boolean allElementsSelected() {
		// This is also true for an empty table, where 0 equals 0.
		return machineTable.getRootComponent().getSelectedRowCount() == machineTable.getRootComponent().getRowCount();
	}


	@Override
	public LocatedAlert[] getSelectedElements() {
		return machineTable.getSelectedAlerts();
	}

	@Override
	public void ensureElementIsSelected(ResourceContainerGroup group, ResourceContainer machine) {
		// The group argument is not used, because this table shows a single group.
		machineTable.select(machine);
	}

	@Override
	protected GroupPanelLabel<ResourceContainerGroup, ResourceContainer> initLabel(HierarchyPanelListener panellistener, ResourceContainerGroup group, boolean isFirstGroupAdded) {
		return new AlertGroupPanelLabel((AlertPanelListener)panellistener, group, isFirstGroupAdded);
	}
}
