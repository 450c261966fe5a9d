/*
 * Wraps an AlertTable as the content of one alert group inside the shared groups list, and answers
 * the list's selection, focus and bounds requests by driving that table. Selection lives in the
 * table's selection model: whole-group selection, range extension from the anchor, first and last
 * rows, and single-element selection all write into it. Updated elements of this group are
 * forwarded to the group's element list inside one batch. Group structure changes are ignored.
 */
package com.syrorio.shelp.tech.alerts.alerts.contents.table;

import com.syrorio.shelp.proxy.types.LocatedAlert;
import com.syrorio.shelp.proxy.types.Machine;
import com.syrorio.shelp.proxy.types.ResourceContainer;
import com.syrorio.shelp.tech.access.HierarchyPanelListener;
import com.syrorio.shelp.tech.alerts.alerts.contents.table.AlertLiveInfoProvider;
import com.syrorio.shelp.tech.alerts.AlertPanelListener;
import com.syrorio.shelp.tech.alerts.ResourceContainerGroup;
import com.syrorio.shelp.tech.alerts.alerts.model.AlertModelChangeListener;
import com.syrorio.shelp.tech.alerts.alerts.model.AlertTreeModel;
import com.syrorio.shelp.tech.hierarchy.ui.AbstractGroupPanel;
import com.syrorio.shelp.tech.hierarchy.ui.AbstractGroupsList;
import com.syrorio.shelp.tech.hierarchy.ui.GroupPanelLabel;

import java.awt.Rectangle;
import java.util.Objects;

import javax.swing.ListSelectionModel;

public class AlertGroupPanel extends AbstractGroupPanel<ResourceContainerGroup, ResourceContainer> implements AlertModelChangeListener {
    private AlertTable machineTable;

    public AlertGroupPanel(AlertTreeModel machineModel, ResourceContainerGroup group, AlertPanelListener accessPanelListener,
                           boolean isFirstGroupAdded, AbstractGroupsList<ResourceContainerGroup, ResourceContainer> groupsList, boolean showMachineIcons, AlertLiveInfoProvider alertInfo) {
        super(machineModel, group, accessPanelListener, isFirstGroupAdded, groupsList);
        initUI(accessPanelListener, alertInfo);
    }

    /**
     * Runs after the base constructor and uses the machineModel, group and rootComponent fields it
     * inherits. The table goes in with the "Center" constraint.
     */
    protected void initUI(AlertPanelListener accessPanelListener, AlertLiveInfoProvider alertInfo) {
        machineTable = new AlertTable((AlertTreeModel) machineModel, group, accessPanelListener, this, alertInfo);
        rootComponent.add(machineTable.getRootComponent(), "Center");
    }

    public boolean isEmpty() {
        return machineTable.isEmpty();
    }

    public void groupsRemoved(ResourceContainerGroup parentGroup, ResourceContainerGroup[] removedChildren, int[] removedIndices) {

    }

    public void groupsAdded(ResourceContainerGroup parentGroup, ResourceContainerGroup[] insertedChildren, int[] insertedIndices) {

    }

    public void groupsChanged(ResourceContainerGroup parentGroup, ResourceContainerGroup[] insertedChildren, int[] insertedIndices) {
    }

    protected void selectAllElementsInGroup(ResourceContainerGroup machineGroup) {
        // The group argument is not consulted; this panel always selects every row of its own
        // table.
        machineTable.getRootComponent().selectAll();
    }

    protected void selectElements(boolean selectAfterAnchorRow) {

        ListSelectionModel selectionModel = machineTable.getRootComponent().getSelectionModel();
        // Extends from the anchor to the last row when selecting after it, and otherwise from row
        // 0 up to the anchor. With anchor 3 in a 10-row table, that is rows 3 to 9 or rows 0 to 3.
        int anchorSelectionIndex = selectionModel.getAnchorSelectionIndex();
        if (selectAfterAnchorRow) {
            selectionModel.setSelectionInterval(anchorSelectionIndex, machineTable.getRootComponent().getRowCount() - 1);
        } else {
            selectionModel.setSelectionInterval(0, anchorSelectionIndex);
        }
    }

    public void machinesChanged(ResourceContainerGroup parentGroup, ResourceContainer[] inserted, ResourceContainer[] removed, ResourceContainer[] updated, Machine.MachineChanges updateResults) {
        // Only events for this panel's own group apply, and only their updated elements. The
        // inserted and removed arrays are not handled here.
        if(Objects.equals(parentGroup, group)){
            if(updated != null) {
                // The batch brackets all update notifications. The finally block makes endBatch
                // run even if a notification throws.
                group.getElements().startBatch();
                try {
                    for(ResourceContainer m : updated){
                        group.getElements().notifyElementUpdate(m);
                    }
                } finally {
                    group.getElements().endBatch();
                }
            }
        }
    }

    protected void clearSelection() {
        machineTable.getRootComponent().clearSelection();
    }

    public void selectLastElement() {
        // Selects the final row; with 5 rows, that is row 4.
        int row = machineTable.getRootComponent().getRowCount();
        machineTable.getRootComponent().getSelectionModel().setSelectionInterval(row - 1, row - 1);
    }

    public void selectFirstElement() {
        machineTable.getRootComponent().getSelectionModel().setSelectionInterval(0, 0);
    }

    public void grabFocus() {
        machineTable.getRootComponent().requestFocusInWindow();
    }

    protected boolean allElementsSelected() {
        // Compares the selected and total row counts, so an empty table counts as fully selected.
        return machineTable.getRootComponent().getSelectedRowCount() == machineTable.getRootComponent().getRowCount();
    }

    public LocatedAlert[] getSelectedElements() {
        return machineTable.getSelectedAlerts();
    }

    public void ensureElementIsSelected(ResourceContainerGroup group, ResourceContainer machine) {
        // The group argument is unused; the element is looked up in this panel's own table.
        machineTable.select(machine);
    }

    public Rectangle getElementBounds(ResourceContainer machine){
        // Uses the element's position in the group's element list as the row, in column 0, with
        // cell spacing included.
        return machineTable.getRootComponent().getCellRect(group.getElements().indexOf(machine), 0, true);
    }


    protected GroupPanelLabel<ResourceContainerGroup, ResourceContainer> initLabel(HierarchyPanelListener panelListener, ResourceContainerGroup group, boolean isFirstGroupAdded) {
        // The listener must be an AlertPanelListener, or the cast fails.
        return new AlertGroupPanelLabel((AlertPanelListener)panelListener, group, isFirstGroupAdded);
    }

    public void processRemoval() {
        // Removes the table from its model's listener list, so later model events no longer reach
        // it.
        machineTable.getRootComponent().getModel().removeTableModelListener(machineTable.getRootComponent());
    }
}
