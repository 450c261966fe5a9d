/*
 * Shows one group's machines in a single-column Swing table and connects that table to the
 * surrounding group panel. Selection changes, select-all key presses and finished selections are
 * reported to the panel's group list. A double click on a row asks the access panel listener to
 * connect to that machine. Rows are read straight from the group's element list, which the click
 * and selection helpers index by row number. Dragging packages the selected machines with their
 * source group, but only when the client's permissions allow managing persistent connections.
 */
package com.syrorio.shelp.tech.access.contents.table;

import com.syrorio.shelp.common.Language;
import com.syrorio.shelp.proxy.types.AbstractSession;
import com.syrorio.shelp.proxy.types.Machine;
import com.syrorio.shelp.tech.access.AccessPanelListener;
import com.syrorio.shelp.tech.access.dnd.MachineTransferable;
import com.syrorio.shelp.tech.access.dnd.TransferEntry;
import com.syrorio.shelp.tech.access.model.machine.MachineGroup;
import com.syrorio.shelp.tech.access.model.machine.MachineModelChangeListener;
import com.syrorio.shelp.tech.access.model.machine.MachineTreeModel;
import com.syrorio.shelp.tech.hierarchy.ui.SelectionUtil;

import java.awt.datatransfer.Transferable;
import java.awt.event.KeyEvent;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.util.ArrayList;
import java.util.Comparator;

import javax.swing.ActionMap;
import javax.swing.InputMap;
import javax.swing.JComponent;
import javax.swing.JTable;
import javax.swing.KeyStroke;
import javax.swing.TransferHandler;
import javax.swing.event.ListSelectionEvent;
import javax.swing.event.ListSelectionListener;

import utils.progtools.DataUtil;
import utils.swing.components.SHJTable;
import utils.swing.customlaf.QuaneVikLookAndFeel;
import utils.swing.mouse.ClickProximityTracker;
import utils.swing.simplelist.SimpleList;
import utils.swing.simplelist.jtable.SimpleTableModel;
import utils.swing.simplelist.jtable.TableStructure;
import utils.switches.Switches;

public class MachineTable implements MachineModelChangeListener {
    private SimpleTableModel model;
    private SHJTable table;

    private AccessPanelListener accessPanelListener;
    private MachineGroup group;
    /**
     * Passed to the table model in initUI, and indexed by row number in the double-click handler,
     * getSelectedMachines() and select().
     */
    private SimpleList<Machine> machineList;

    private TableGroupPanel tableGroupPanel;

    private MachineTableRenderer machineTableRenderer;

    public MachineTable(MachineTreeModel model, MachineGroup group, AccessPanelListener accessPanelListener,
                        TableGroupPanel tableGroupPanel, boolean showMachineIcons) {
        this.accessPanelListener = accessPanelListener;
        this.machineList = group.getElements();
        this.tableGroupPanel = tableGroupPanel;
        this.group = group;
        // initUI creates the table, so it has to run before the drag settings below are applied to
        // it.
        initUI(showMachineIcons);

        table.setDragEnabled(true);
        // Drag exports go through the handler below, which decides on each drag whether a move is
        // allowed.
        table.setTransferHandler(new MachineTableTransferHandler());
    }

    public SHJTable getRootComponent() {
        return table;
    }

    private void initUI(boolean showMachineIcons) {
        // Single-column layout with a localized header for the list's Machine rows.
        TableStructure ts = TableStructure.createTableStructure(Machine.class, new String[] { "" },
                new String[] { Language.get("REMOTE_MACHINE") });
        model = new SimpleTableModel(machineList, ts);
        table = new SHJTable(model) {
            @Override
            public void changeSelection(int rowIndex, int columnIndex, boolean toggle, boolean extend) {
                // The panel's group list is told about the change first, with the same row, toggle
                // and extend flags, and only then does the table apply it.
                SelectionUtil model = tableGroupPanel.getGroupsList().getSelectionModel();
                model.changeSelection(tableGroupPanel, rowIndex, toggle, extend);
                super.changeSelection(rowIndex, columnIndex, toggle, extend);
            }

            @Override
            protected boolean processKeyBinding(KeyStroke ks, KeyEvent e, int condition, boolean pressed) {
                // Only key strokes the table actually handled are checked. When the fired binding
                // is select-all, the other groups are also selected through selectAllExceptIn on
                // this panel.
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

        // Finished selection changes are passed on to the group list by the listener below.
        table.getSelectionModel().addListSelectionListener(new MachineSelectionListener());

        table.setRowHeight(QuaneVikLookAndFeel.scale(26));

        machineTableRenderer = new MachineTableRenderer(tableGroupPanel, showMachineIcons);
        // Registered for Object.class, so it applies to any column class that has no more specific
        // renderer.
        table.setDefaultRenderer(Object.class, machineTableRenderer);

        table.addMouseListener(new DoubleClickAdapter());
    }

    class DoubleClickAdapter extends MouseAdapter {

        /**
         * Records where each press happened, so a double click can be checked for whether its two
         * presses were close together.
         */
        ClickProximityTracker tracker = new ClickProximityTracker();

        @Override
        public void mousePressed(MouseEvent e) {
            tracker.mousePressed(e);
        }

        @Override
        public void mouseClicked(MouseEvent e) {
            if (e.getClickCount() == 2) {
                // Ignore double clicks whose two presses were too far apart, when that is required
                if (!tracker.isValidMultiClick() && Switches.SH_doubleClickLaunchRequiresProximity) {
                    return;
                }
                // rowAtPoint gives -1 below the last row. Otherwise the row index is used directly
                // as the index into machineList.
                int row = table.rowAtPoint(e.getPoint());
                if (row != -1) {
                    Machine machine = machineList.get(row);
                    if (machine != null) {
                        accessPanelListener.connectToMachine(machine);
                    }
                }
            }
        }
    }

    class MachineSelectionListener implements ListSelectionListener {
        @Override
        public void valueChanged(ListSelectionEvent e) {
            // Intermediate events during a drag-selection are skipped, so the group list is
            // notified only once the selection settles.
            if (e.getValueIsAdjusting()) {
                return;
            }
            tableGroupPanel.getGroupsList().notifySelectionChange();
        }
    }

    /**
     * This table does nothing for any of the listener interface's change notifications, including
     * filterProcessorChanged below.
     */
    @Override
    public void sessionsAdded(MachineGroup parentGroup, Machine machine, AbstractSession[] addedSessions) {
    }

    @Override
    public void sessionsRemoved(MachineGroup parentGroup, Machine machine, AbstractSession[] removedSessions) {
    }

    @Override
    public void groupsRemoved(MachineGroup parentGroup, MachineGroup[] removedChildren, int[] removedIndices) {
    }

    @Override
    public void groupsAdded(MachineGroup parentGroup, MachineGroup[] insertedChildren, int[] insertedIndices) {
    }

    @Override
    public void groupsChanged(MachineGroup parentGroup, MachineGroup[] insertedChildren, int[] insertedIndices) {
    }

    @Override
    public void machinesChanged(com.syrorio.shelp.tech.access.model.machine.MachineGroup parent, Machine[] inserted,
            Machine[] removed, Machine[] updated, com.syrorio.shelp.proxy.types.Machine.MachineChanges updateResults) {
    }

    public boolean isEmpty() {
        return machineList.size() == 0;
    }

    /**
     * Works on any JTable. It takes column 0 of each selected view row and keeps only values that
     * are Machine objects, so an empty selection or non-Machine values give an empty array.
     */
    public static Machine[] getSelectedMachines(JTable table) {
        int[] selectedRows = table.getSelectedRows();
        ArrayList<Machine> selectedMachines = new ArrayList<Machine>();
        for (int i = 0; i < selectedRows.length; i++) {
            if(i < selectedRows.length){
                Object selection = table.getValueAt(selectedRows[i], 0);
                if (selection instanceof Machine) {
                    selectedMachines.add((Machine) selection);
                }
            }
        }
        return selectedMachines.toArray(new Machine[0]);
    }

    /**
     * Unlike the static variant, this maps selected rows straight to machineList positions. A row
     * outside the list is printed and skipped instead of ending the loop.
     */
    public Machine[] getSelectedMachines() {
        int[] selectedRows = table.getSelectedRows();
        ArrayList<Machine> selectedMachines = new ArrayList<Machine>();
        for (int i = 0; i < selectedRows.length; i++) {
            try {
                Object selection = machineList.get(selectedRows[i]);
                if (selection instanceof Machine) {
                    selectedMachines.add((Machine) selection);
                }
            } catch (IndexOutOfBoundsException ex) {
                ex.printStackTrace();
            }
        }
        return selectedMachines.toArray(new Machine[0]);
    }

    @Override
    public void filterProcessorChanged() {
    }

    public void select(Machine machine) {
        int index = machineList.indexOf(machine);

        // Replaces any current selection with just this machine's row.
        table.getSelectionModel().setSelectionInterval(index, index);
    }

    class MachineTableTransferHandler extends TransferHandler {
        @Override
        public int getSourceActions(JComponent c) {
            // Dragging is offered only as a move, and only when the client may manage persistent
            // connections. NONE keeps a drag from starting at all.
            if (accessPanelListener.getTechClient().getPermissions().canManagePersistentConnections()) {
                return TransferHandler.MOVE;
            } else {
                return TransferHandler.NONE;
            }
        }

        @Override
        public Transferable createTransferable(JComponent c) {
            // Bundles the current selection with this table's group as the source in a single
            // entry, so the receiving side can tell which group the machines came from.
            Machine[] selectedMachines = MachineTable.this.getSelectedMachines();
            TransferEntry<MachineGroup, Machine> entry = new TransferEntry<MachineGroup, Machine>(group,
                    selectedMachines);
            return new MachineTransferable(new TransferEntry[] { entry });
        }

        @Override
        public void exportDone(JComponent c, Transferable t, int action) {
        }
    }

    /**
     * Compares two values of the same type by that type. Any other pair falls back to comparing
     * toString text, so nulls are not accepted.
     */
    public static class MachineSorter implements Comparator<Object> {
        @Override
        public int compare(Object o1, Object o2) {
            if (o1 instanceof String && o2 instanceof String)
                return ((String) o1).compareTo((String) o2);
            // Byte subtraction cannot overflow, because both values are widened to int: 127 -
            // (-128) gives 255.
            if (o1 instanceof Byte && o2 instanceof Byte)
                return (Byte) o1 - (Byte) o2;
            if (o1 instanceof Integer && o2 instanceof Integer)
                return DataUtil.compare((Integer) o1, (Integer) o2);
            // Mixed types compare by their text. For example, Integer 10 against String "9"
            // compares "10" with "9", and 10 sorts first.
            return o1.toString().compareTo(o2.toString());
        }
    }
}
