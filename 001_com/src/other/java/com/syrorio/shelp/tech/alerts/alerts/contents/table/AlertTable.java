/*
 * Shows one alert group's elements as a single-column Swing table and ties its selection, keyboard
 * select-all and drag-and-drop into the surrounding groups list. Rows come straight from the
 * group's element list through a SimpleTableModel, so row indices and list indices are used
 * interchangeably throughout. Selection flows outward: each click goes first to the groups list's
 * shared SelectionUtil, and each finished selection change notifies the groups list. Dragging
 * packages the selected alerts with their source group as a move. The model-change callbacks here
 * do nothing.
 */
package com.syrorio.shelp.tech.alerts.alerts.contents.table;

import com.syrorio.shelp.common.Language;
import com.syrorio.shelp.proxy.types.Alert;
import com.syrorio.shelp.proxy.types.LocatedAlert;
import com.syrorio.shelp.proxy.types.Machine;
import com.syrorio.shelp.proxy.types.ResourceContainer;
import com.syrorio.shelp.tech.access.dnd.AlertTransferable;
import com.syrorio.shelp.tech.access.dnd.TransferEntry;
import com.syrorio.shelp.tech.alerts.AlertLiveInfoProvider;
import com.syrorio.shelp.tech.alerts.AlertPanelListener;
import com.syrorio.shelp.tech.alerts.ResourceContainerGroup;
import com.syrorio.shelp.tech.alerts.alerts.model.AlertModelChangeListener;
import com.syrorio.shelp.tech.hierarchy.ui.SelectionUtil;

import java.awt.Rectangle;
import java.awt.datatransfer.Transferable;
import java.awt.event.KeyEvent;
import java.util.ArrayList;

import javax.swing.ActionMap;
import javax.swing.InputMap;
import javax.swing.JComponent;
import javax.swing.KeyStroke;
import javax.swing.TransferHandler;
import javax.swing.event.ListSelectionEvent;
import javax.swing.event.ListSelectionListener;

import utils.swing.components.SHJTable;
import utils.swing.customlaf.SHBorderFactory;
import utils.swing.customlaf.SHStyle;
import utils.swing.renderers.BorderedTableCellRendererWrapper;
import utils.swing.simplelist.SimpleList;
import utils.swing.simplelist.jtable.SimpleTableModel;
import utils.swing.simplelist.jtable.TableStructure;

/**
 * Displays the alerts of a group in a table
 *
 */
public class AlertTable implements AlertModelChangeListener {

    private SimpleTableModel model;
    private SHJTable table;
    private AlertPanelListener accessPanelListener;
    /**
     * Backing list of the table; rows map one-to-one to its indices, and no sorting or filtering
     * is applied in this class.
     */
    private SimpleList<ResourceContainer> alertList;
    private AlertGroupPanel tableGroupPanel;
    private ResourceContainerGroup group;
    private AlertLiveInfoProvider alertInfo;

    /**
     * The table must exist before drag support and the transfer handler can be set on it, so
     * initUI runs first.
     */
    public AlertTable(ResourceContainerGroup group, AlertPanelListener accessPanelListener, AlertGroupPanel tableGroupPanel, AlertLiveInfoProvider alertInfo) {
        this.accessPanelListener = accessPanelListener;
        alertList = group.getElements();
        this.tableGroupPanel = tableGroupPanel;
        this.group = group;
        this.alertInfo = alertInfo;
        initUI();
        table.setDragEnabled(true);
        table.setTransferHandler(new AlertTableTransferHandler());
    }

    public SHJTable getRootComponent() {
        return table;
    }

    private void initUI() {
        // A single column, headed by the localized ALERT_NAME label.
        TableStructure<Alert> ts = TableStructure.createIdentityTable(Alert.class, new String[]{Language.get("ALERT_NAME")});
        model = new SimpleTableModel<>(alertList, ts);
        table = new SHJTable(model) {
            // Hands the click to the groups list's shared selection model before the table's own
            // selection changes, so selection across all group panels stays in step with this
            // table.
            public void changeSelection(int rowIndex, int columnIndex, boolean toggle, boolean extend) {
                SelectionUtil<ResourceContainerGroup, ResourceContainer> model = tableGroupPanel.getGroupsList().getSelectionModel();
                model.changeSelection(tableGroupPanel, rowIndex, toggle, extend);
                super.changeSelection(rowIndex, columnIndex, toggle, extend);
            }

            @Override
            protected boolean processKeyBinding(KeyStroke ks, KeyEvent e, int condition, boolean pressed) {
                // JTable runs the binding first. Only when it was consumed and bound to selectAll
                // does the groups list also select everything outside this panel, since the
                // table's own selectAll has already covered this group.
                boolean result = super.processKeyBinding(ks, e, condition, pressed);
                if (result) {
                    InputMap map = getInputMap(condition);
                    ActionMap am = getActionMap();

                    if (map != null && am != null && isEnabled()) {
                        Object binding = map.get(ks);
                        if (binding.equals("selectAll")) {
                            tableGroupPanel.getGroupsList().selectAllExceptIn(tableGroupPanel);
                        }
                    }
                }
                return result;
            }
        };

        table.getSelectionModel().addListSelectionListener(new AlertSelectionListener());
        table.setRowHeight(SHStyle.ROW_HEIGHT_CONDENSE);
        // Cells are drawn by AlertTableRenderer, which receives the group panel and the live alert
        // info, wrapped with a 5-pixel left padding.
        table.setDefaultRenderer(Object.class, new BorderedTableCellRendererWrapper(new AlertTableRenderer(tableGroupPanel, alertInfo),
                SHBorderFactory.createEmptyBorder(0, 5, 0, 0)));
    }

    public void processRemoval() {
        model.removeAllListeners();
    }

    /**
     * Group and machine change events need no action in this table.
     */
    public void groupsRemoved(ResourceContainerGroup parentGroup, ResourceContainerGroup[] removedChildren, int[] removedIndices) {
    }

    public void groupsAdded(ResourceContainerGroup parentGroup, ResourceContainerGroup[] insertedChildren, int[] insertedIndices) {
    }

    public void groupsChanged(ResourceContainerGroup parentGroup, ResourceContainerGroup[] insertedChildren, int[] insertedIndices) {
    }

    public void machinesChanged(ResourceContainerGroup parent, ResourceContainer[] inserted, ResourceContainer[] removed, ResourceContainer[] updated, Machine.MachineChanges updateResults) {

    }

    public boolean isEmpty() {
        return alertList.size() == 0;
    }

    public LocatedAlert[] getSelectedAlerts() {

        // View rows are used directly as list indices. Selected entries that are not LocatedAlert
        // are skipped, and an empty selection yields an empty array.
        int[] selectedRows = table.getSelectedRows();
        ArrayList<LocatedAlert> selectedAlerts = new ArrayList<>();
        for (int selectedRow : selectedRows) {
            // The size is recorded before the lookup so the diagnostics can show whether the list
            // changed in between.
            int alertListSize = alertList.size();
            try {
                ResourceContainer selection = alertList.get(selectedRow);
                if(selection instanceof LocatedAlert) {
                    selectedAlerts.add((LocatedAlert)selection);
                }
            } catch (IndexOutOfBoundsException ex) {
                ex.printStackTrace();
                System.out.println("Selected row = " + selectedRow);
                System.out.println("AlertListSize = " + alertListSize + " vs " + alertList.size());
                System.out.println("Model row count = " + model.getRowCount());
                System.out.println("Model list size = " + model.getBackingList().size());
            }
        }
        return selectedAlerts.toArray(new LocatedAlert[0]);

    }

    @Override
    public void filterProcessorChanged() {

    }

    public void select(ResourceContainer alert) {
        // The index comes from the backing list, which relies on rows matching list order. The
        // element's row replaces any existing selection.
        int index = alertList.indexOf(alert);
        table.getSelectionModel().setSelectionInterval(index, index);
    }

    public Rectangle getElementBounds(ResourceContainer alert) {

        // Row bounds are looked up by the element's position in the backing list.
        int index = alertList.indexOf(alert);
        return table.getBoundsForRow(index);
    }

    class AlertTableTransferHandler extends TransferHandler {
        public int getSourceActions(JComponent c) {
            // Only moves are offered as drag actions.
            return TransferHandler.MOVE;
        }

        public Transferable createTransferable(JComponent c) {
            // All selected alerts travel together in one entry, tagged with this table's group as
            // their source.
            LocatedAlert[] selectedAlerts = getSelectedAlerts();
            TransferEntry<ResourceContainerGroup, ResourceContainer> entry = new TransferEntry<>(group, selectedAlerts);
            return new AlertTransferable(new TransferEntry[]{entry});
        }

        /**
         * Nothing is done here after a drop completes, so the table is left as it was.
         */
        public void exportDone(JComponent c, Transferable t, int action) {
        }
    }

    class AlertSelectionListener implements ListSelectionListener {
        public void valueChanged(ListSelectionEvent e) {
            // Intermediate events during a drag-selection are skipped, so the groups list is
            // notified once when the selection settles.
            if (e.getValueIsAdjusting()) {
                return;
            }
            tableGroupPanel.getGroupsList().notifySelectionChange();
        }
    }
}
