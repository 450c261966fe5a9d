/*
 * One group's section of the machine list: the label plus a single content table chosen at
 * construction, a SessionsTable when a sessions mode is given and otherwise a MachineTable using
 * the view mode. Selection, focus, sorting, emptiness and removal calls are delegated to that
 * table and its root component. Machine updates for this group are replayed into the group's
 * element list inside a batch, and only a sessions table also receives the change event directly.
 */
package com.syrorio.shelp.tech.access.contents.table;

import com.syrorio.shelp.proxy.types.Machine;
import com.syrorio.shelp.tech.access.AccessPanelListener;
import com.syrorio.shelp.tech.access.HierarchyPanelListener;
import com.syrorio.shelp.tech.access.contents.MachineGroupPanelLabel;
import com.syrorio.shelp.tech.access.contents.table.sessions.technicians.SessionsTable;
import com.syrorio.shelp.tech.access.model.machine.MachineGroup;
import com.syrorio.shelp.tech.access.model.machine.MachineTreeModel;
import com.syrorio.shelp.tech.hierarchy.ui.AbstractGroupPanel;
import com.syrorio.shelp.tech.hierarchy.ui.AbstractGroupsList;
import com.syrorio.shelp.tech.hierarchy.ui.GroupPanelLabel;

import java.awt.BorderLayout;
import java.awt.Rectangle;
import java.util.Objects;

import javax.swing.ListSelectionModel;

public class TableGroupPanel extends AbstractGroupPanel<MachineGroup, Machine> {

    /**
     * Kept for the group label and for the MachineTable branch of initUI.
     */
    private final TableGroupList.TableGroupViewMode mode;
    /**
     * Set once in initUI; every delegating method below relies on it being non-null.
     */
    private AbstractMachineTable contentTable;

    public TableGroupPanel(MachineTreeModel machineModel, MachineGroup group, AccessPanelListener accessPanelListener, boolean isFirstGroupAdded, AbstractGroupsList<MachineGroup, Machine> groupsList, boolean showMachineIcons, TableGroupList.TableGroupViewMode mode, TableGroupList.SessionsViewMode sessionsViewMode) {
        super(machineModel, group, accessPanelListener, isFirstGroupAdded, groupsList);
        this.mode = mode;
        // mode is assigned before this call because the MachineTable branch reads it.
        initUI(machineModel, accessPanelListener, showMachineIcons, sessionsViewMode);
    }

    public void initUI(MachineTreeModel machineModel, AccessPanelListener accessPanelListener, boolean showMachineIcons, TableGroupList.SessionsViewMode sessionsViewMode) {
        super.initUI();
        if (sessionsViewMode != null) {
            contentTable = new SessionsTable(machineModel, group, accessPanelListener, this, showMachineIcons, sessionsViewMode);
        } else {
            contentTable = new MachineTable(machineModel, group, accessPanelListener, this, showMachineIcons, mode);
        }
        // The base setup runs first, then the chosen table's root component fills the centre of
        // rootContentPanel.
        rootContentPanel.add(contentTable.getRootComponent(), BorderLayout.CENTER);
    }

    public void sortByColumn(int columnToSortBy, boolean ascending) {
        contentTable.sortByColumn(columnToSortBy, ascending);
    }

    public boolean showingSessionsTable() {
        return contentTable instanceof SessionsTable;
    }

    @Override
    public boolean isEmpty() {
        // Emptiness is decided by the table's content, not by the group itself.
        return contentTable.isEmpty();
    }

    @Override
    public void groupsRemoved(MachineGroup parentGroup, MachineGroup[] removedChildren, int[] removedIndices) {
        // don't care here
    }

    @Override
    public void groupsAdded(MachineGroup parentGroup, MachineGroup[] insertedChildren, int[] insertedIndices) {
        // don't care here
    }

    @Override
    public void groupsChanged(MachineGroup parentGroup, MachineGroup[] insertedChildren, int[] insertedIndices) {
        // don't care here
    }

    @Override
    protected void selectAllElementsInGroup(MachineGroup machineGroup) {
        contentTable.getRootComponent().selectAll();
    }

    @Override
    protected void selectElements(boolean selectAfterAnchorRow) {
        ListSelectionModel selectionModel = contentTable.getRootComponent().getSelectionModel();
        // Shift-style range selection from the anchor: with anchor 3 and 10 rows, selecting after
        // gives rows 3 to 9, otherwise rows 0 to 3.
        int anchorSelectionIndex = selectionModel.getAnchorSelectionIndex();
        if (selectAfterAnchorRow) {
            selectionModel.setSelectionInterval(anchorSelectionIndex, contentTable.getRootComponent().getRowCount() - 1);
        } else {
            selectionModel.setSelectionInterval(0, anchorSelectionIndex);
        }
    }

    @Override
    public void machinesChanged(MachineGroup parentGroup, Machine[] inserted, Machine[] removed, Machine[] updated, Machine.MachineChanges updateResults) {
        // Objects.equals tolerates null groups; events for any other group are ignored.
        if (Objects.equals(parentGroup, group)) {
            if (updated != null) {
                // Updates are wrapped in a batch, and endBatch sits in finally so the batch is
                // closed even if a notification throws.
                group.getElements().startBatch();
                try {
                    for (Machine m : updated) {
                        group.getElements().notifyElementUpdate(m);
                    }
                } finally {
                    group.getElements().endBatch();
                }
            }
            // A MachineTable gets nothing forwarded here and only sees the element notifications
            // above.
            if (showingSessionsTable()) {
                contentTable.machinesChanged(parentGroup, inserted, removed, updated, updateResults);
            }
        }
    }

    @Override
    protected void clearSelection() {
        contentTable.getRootComponent().clearSelection();
    }

    @Override
    public void selectLastElement() {
        // Selects only the last row by setting a one-row interval at rowCount - 1.
        int row = contentTable.getRootComponent().getRowCount();
        contentTable.getRootComponent().getSelectionModel().setSelectionInterval(row - 1, row - 1);
    }

    @Override
    public void selectFirstElement() {
        contentTable.getRootComponent().getSelectionModel().setSelectionInterval(0, 0);
    }

    @Override
    public void grabFocus() {
        contentTable.table.requestFocusInWindow();
    }

    @Override
    protected boolean allElementsSelected() {
        // Compares selected and total row counts, so an empty table with no selection also counts
        // as all selected.
        return contentTable.getRootComponent().getSelectedRowCount() == contentTable.getRootComponent().getRowCount();
    }

    @Override
    public Machine[] getSelectedElements() {
        return contentTable.getSelectedMachines();
    }

    @Override
    public void ensureElementIsSelected(Machine machine) {
        // Only a MachineTable can select a given machine; with a sessions table this call does
        // nothing.
        if (contentTable instanceof MachineTable) {
            ((MachineTable) contentTable).select(machine);
        }
    }

    @Override
    public Rectangle getElementBounds(Machine machine) {
        // Sessions tables give no per-machine bounds, so callers receive null in that mode.
        if(contentTable instanceof MachineTable) {
            return ((MachineTable) contentTable).getElementBounds(machine);
        }
        return null;
    }

    @Override
    protected GroupPanelLabel<MachineGroup, Machine> initLabel(HierarchyPanelListener panelListener, MachineGroup group, boolean isFirstGroupAdded) {
        // The label receives the same view mode as the table.
        return new MachineGroupPanelLabel((AccessPanelListener) panelListener, group, isFirstGroupAdded, mode);
    }

    @Override
    public void processRemoval() {
        // Removal cleanup is left entirely to the content table.
        contentTable.processRemoval();
    }
}
