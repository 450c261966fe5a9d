/*
 * Shows one machine group as a table inside the panel that AbstractGroupPanel provides, and
 * chooses at construction between a sessions table and a plain machine table. Sorting, emptiness,
 * selection and selected-machine queries are all forwarded to that inner table or to its root
 * component's selection model. Machine change events are filtered to this panel's group. Updated
 * machines are announced again to the group's element list as one batch, and the sessions table
 * also gets the event directly when sessions are active.
 */
package com.syrorio.shelp.tech.access.contents.table;

import com.syrorio.shelp.proxy.types.Machine;
import com.syrorio.shelp.tech.access.AccessPanelListener;
import com.syrorio.shelp.tech.access.HierarchyPanelListener;
import com.syrorio.shelp.tech.access.contents.MachineGroupPanelLabel;
import com.syrorio.shelp.tech.access.contents.table.sessions.SessionsTable;
import com.syrorio.shelp.tech.access.model.machine.MachineGroup;
import com.syrorio.shelp.tech.access.model.machine.MachineTreeModel;
import com.syrorio.shelp.tech.hierarchy.ui.AbstractGroupPanel;
import com.syrorio.shelp.tech.hierarchy.ui.AbstractGroupsList;
import com.syrorio.shelp.tech.hierarchy.ui.GroupPanelLabel;

import java.awt.BorderLayout;

import javax.swing.ListSelectionModel;

public class TableGroupPanel extends AbstractGroupPanel<MachineGroup, Machine>
{
	/**
	 * Set once in the constructor and never reassigned, so every selection helper below always
	 * works on the same table's root component.
	 */
	private AbstractMachineTable machineOrSessionTable;

    public TableGroupPanel(MachineTreeModel machineModel, MachineGroup group, AccessPanelListener accessPanelListener, boolean isFirstGroupAdded, AbstractGroupsList<MachineGroup,Machine> groupsList, boolean showMachineIcons, boolean showSessionTable)
    {
    	super(machineModel, group, accessPanelListener, isFirstGroupAdded, groupsList);
		if (showSessionTable) {
			machineOrSessionTable = new SessionsTable(machineModel, group, accessPanelListener, this, showMachineIcons);
		} else {
			machineOrSessionTable = new MachineTable(machineModel, group, accessPanelListener, this, showMachineIcons);
		}
		this.rootComponent.add(machineOrSessionTable.getRootComponent(), BorderLayout.CENTER);
    }

	public void sortByColumn(int columnToSortBy, boolean ascending) {
		machineOrSessionTable.sortByColumn(columnToSortBy,  ascending);
	}

	/**
	 * True exactly when the constructor got showSessionTable, since the field never changes.
	 */
	public boolean showingSessionsTable() {
		return machineOrSessionTable instanceof SessionsTable;
	}

	@Override
	public boolean isEmpty() {
		return machineOrSessionTable.isEmpty();
	}

	/**
	 * Changes to the group structure need no handling here; the panel reacts only to machine-level
	 * changes through machinesChanged.
	 */
	@Override
	public void groupsRemoved(MachineGroup parentGroup, MachineGroup[] removed, int[] removedIndices) {}
	@Override
	public void groupsAdded(MachineGroup parentGroup, MachineGroup[] inserted, int[] insertedIndices) {}
	@Override
	public void groupsChanged(MachineGroup parentGroup, MachineGroup[] inserted, int[] insertedIndices){}

	@Override
	protected void selectAllElementsInGroup(MachineGroup machineGroup)
	{
		machineOrSessionTable.getRootComponent().selectAll();
	}

	@Override
	protected void selectElements(boolean selectAfterAnchorRow)
	{
		ListSelectionModel selectionModel = this.machineOrSessionTable.getRootComponent().getSelectionModel();
		// The anchor is the row where the last selection gesture started. For example, with 10
		// rows and anchor 3, true selects rows 3 to 9 and false selects rows 0 to 3.
		int anchorSelectionIndex = selectionModel.getAnchorSelectionIndex();
		if (selectAfterAnchorRow)
			selectionModel.setSelectionInterval(anchorSelectionIndex, machineOrSessionTable.getRootComponent().getRowCount() - 1);
		else
			selectionModel.setSelectionInterval(0, anchorSelectionIndex);
	}

	@Override
	public void machinesChanged(MachineGroup parentGroup, Machine[] inserted, Machine[] removed, Machine[] updated, Machine.MachineChanges updateResults)
	{
		// The identity test also matches when both groups are null, and equals catches a distinct
		// but equal group instance.
		if (parentGroup == this.group || (parentGroup != null && parentGroup.equals(this.group)))
		{
			if (updated != null)
			{
				// The finally block ends the batch even if a notification throws, so the element
				// list is never left in the middle of a batch.
				this.group.getElements().startBatch();
				try {
					for (Machine m : updated) {
						this.group.getElements().notifyElementUpdate(m);
					}
				} finally {
					this.group.getElements().endBatch();
				}
			}
			/* don't call machineChanged on MachineTables - group.getElements().notifyElementUpdate will trigger the call for us,
			if the sessions table is visible, we must call machinesChanged directly, because the session duration might have changed.
			However if there is no active session info, no need to call machinesChanged here, as session duration could not have changed */
			if (showingSessionsTable() && updateResults.activeSessionCount != 0) {
				machineOrSessionTable.machinesChanged(parentGroup, inserted, removed, updated, updateResults);
			}
		}
	}
	@Override
	protected void clearSelection()
	{
		machineOrSessionTable.getRootComponent().clearSelection();
	}

	@Override
	protected void selectLastElement()
	{
		// The last row index is row - 1, so for 5 rows this selects only row 4.
		int row = machineOrSessionTable.getRootComponent().getRowCount();
		machineOrSessionTable.getRootComponent().getSelectionModel().setSelectionInterval(row-1, row-1);
	}
	@Override
	protected void selectFirstElement()
	{
		machineOrSessionTable.getRootComponent().getSelectionModel().setSelectionInterval(0, 0);
	}
	@Override
	protected boolean allElementsSelected()
	{
		// Only counts are compared, so an empty table with no selection also counts as fully
		// selected.
		return machineOrSessionTable.getRootComponent().getSelectedRowCount() == machineOrSessionTable.getRootComponent().getRowCount();
	}
	@Override
	public Machine[] getSelectedElements() {
		return machineOrSessionTable.getSelectedMachines();
	}
	@Override
	public void ensureElementIsSelected(MachineGroup group, Machine machine)
	{
		// Only a MachineTable can select a single machine, so in sessions mode the call does
		// nothing; the group argument is not used in either mode.
		if (machineOrSessionTable instanceof MachineTable) {
			((MachineTable)machineOrSessionTable).select(machine);
		}
	}
	@Override
	protected GroupPanelLabel<MachineGroup, Machine> initLabel(HierarchyPanelListener panelListener, MachineGroup group, boolean isFirstGroupAdded) {
		// The cast needs panelListener to be an AccessPanelListener; any other
		// HierarchyPanelListener fails here with a ClassCastException.
		return new MachineGroupPanelLabel((AccessPanelListener)panelListener, group, isFirstGroupAdded);
	}
}
