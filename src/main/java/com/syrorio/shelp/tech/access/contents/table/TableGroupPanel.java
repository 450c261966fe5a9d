/*
 * Wraps a MachineTable for one MachineGroup and places the table's root component in the center of
 * the panel's BorderLayout. Selection requests from the groups list (all, first, last, a range
 * around the anchor, clear) act directly on the table's selection model, and the selected machines
 * come back from the table. Session and machine change events are handled only when the event's
 * group matches this panel's group by reference or equals. Updated machines are then re-notified
 * to the group's element list inside one batch.
 */
package com.syrorio.shelp.tech.access.contents.table;

import com.syrorio.shelp.proxy.types.AbstractSession;
import com.syrorio.shelp.proxy.types.Machine;
import com.syrorio.shelp.tech.access.AccessPanelListener;
import com.syrorio.shelp.tech.access.HierarchyPanelListener;
import com.syrorio.shelp.tech.access.contents.MachineGroupPanelLabel;
import com.syrorio.shelp.tech.access.model.machine.MachineGroup;
import com.syrorio.shelp.tech.access.model.machine.MachineTreeModel;
import com.syrorio.shelp.tech.hierarchy.ui.AbstractGroupPanel;
import com.syrorio.shelp.tech.hierarchy.ui.AbstractGroupsList;
import com.syrorio.shelp.tech.hierarchy.ui.GroupPanelLabel;

import java.awt.BorderLayout;

import javax.swing.ListSelectionModel;

/**
 * Group panel that shows the machines of its group in a table.
 */
public class TableGroupPanel extends AbstractGroupPanel<MachineGroup, Machine> {
	private MachineTable machineTable;
	
	public TableGroupPanel(MachineTreeModel machineModel, MachineGroup group, 
			AccessPanelListener accessPanelListener, boolean isFirstGroupAdded, AbstractGroupsList<MachineGroup, Machine> groupsList,
			boolean showMachineIcons) {
		super(machineModel, group, accessPanelListener, isFirstGroupAdded, groupsList);
		
		// The table receives this panel along with the model, group, listener and icon flag.
		this.machineTable = new MachineTable(machineModel, group, accessPanelListener, this, showMachineIcons);
		rootComponent.add(machineTable.getRootComponent(), BorderLayout.CENTER);
	}

	@Override
	public boolean isEmpty() {
		return machineTable.isEmpty();
	}

	/**
	 * Group-structure events need no action, since a table panel holds no subgroups.
	 */
	@Override
	public void groupsRemoved(MachineGroup parentGroup, MachineGroup[] removedChildren, int[] removedIndices) {
	}

	@Override
	public void groupsAdded(MachineGroup parentGroup, MachineGroup[] insertedChildren, int[] insertedIndices) {
	}

	@Override
	public void groupsChanged(MachineGroup parentGroup, MachineGroup[] insertedChildren, int[] insertedIndices) {
	
	}

	public void sessionsAdded(MachineGroup parentGroup, Machine machine, AbstractSession[] addedSessions) {
		// Two null groups match through ==; if only one is null, the event is ignored.
		if (parentGroup == group || ((parentGroup != null)&&(group!=null)&&(parentGroup.equals(group)))){
			machineTable.sessionsAdded(parentGroup, machine, addedSessions);
		}
	}

	public void sessionsRemoved(MachineGroup parentGroup, Machine machine, AbstractSession[] removedSessions) {
		if (parentGroup == group || ((parentGroup != null)&&(group!=null)&&(parentGroup.equals(group)))){
			machineTable.sessionsRemoved(parentGroup, machine, removedSessions);
		}
	}

	@Override
	protected void selectAllElementsInGroup(MachineGroup machineGroup) {
		this.machineTable.getRootComponent().selectAll();
	}

	@Override
	protected void selectElements(boolean selectAfterAnchorRow) {
		ListSelectionModel selectionModel = this.machineTable.getRootComponent().getSelectionModel();
		
		// A range selection runs between the anchor row and one end of the table.
		int anchorSelectionIndex = selectionModel.getAnchorSelectionIndex();
		if (selectAfterAnchorRow){
			// With anchor 3 and 10 rows this selects rows 3 to 9; the else branch below would
			// select 0 to 3.
			selectionModel.setSelectionInterval(anchorSelectionIndex, 
					this.machineTable.getRootComponent().getRowCount()-1);
		} else {
			selectionModel.setSelectionInterval(0, anchorSelectionIndex);
		}
	}

	@Override
	public void machinesChanged(MachineGroup parentGroup, Machine[] inserted, Machine[] removed, Machine[] updated, 
				Machine.MachineChanges updateResults) {
		if (parentGroup == group || ((parentGroup != null)&&(group!=null)&&(parentGroup.equals(group)))){
			if (updated != null){
				// All updated machines are notified inside one batch. The finally ensures endBatch
				// runs even if a notification throws.
				group.getElements().startBatch();
				try {
					for (Machine m : updated){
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
		this.machineTable.getRootComponent().clearSelection();
	}

	@Override
	protected void selectLastElement() {
		// With 5 rows this selects index 4.
		int row = this.machineTable.getRootComponent().getRowCount(); 
		this.machineTable.getRootComponent().getSelectionModel().setSelectionInterval(row-1, row-1);
	}

	@Override
	protected void selectFirstElement() {
		this.machineTable.getRootComponent().getSelectionModel().setSelectionInterval(0, 0);
	}

	@Override
	protected boolean allElementsSelected() {
		// Also true for an empty table, since 0 selected equals 0 rows.
		return this.machineTable.getRootComponent().getSelectedRowCount() == this.machineTable.getRootComponent().getRowCount();
	}

	@Override
	public Machine[] getSelectedElements() {
		return this.machineTable.getSelectedMachines();
	}

	@Override
	public void ensureElementIsSelected(MachineGroup group, Machine element) {
		// Selection of the given machine is left to the table's select method.
		this.machineTable.select(element);
	}

	@Override
	protected GroupPanelLabel<MachineGroup, Machine> initLabel(
			HierarchyPanelListener hierarchyPanelListener, MachineGroup group,
			boolean isFirstGroupAdded) {
		return new MachineGroupPanelLabel((AccessPanelListener) hierarchyPanelListener, group, isFirstGroupAdded);
	}
}
