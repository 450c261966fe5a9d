/*
 * Shows the machines of one MachineGroup as a single-column Swing table inside a TableGroupPanel,
 * and passes user actions on to shared handlers. Each selection change is first reported to the
 * groups list's SelectionUtil, and once a selection change settles, notifySelectionChange is
 * called on that list. A double click on a machine row asks the AccessPanelListener to connect to
 * it. Dragging exports the selected machines together with their source group, but only when the
 * technician may manage persistent connections. The model-change callbacks are empty, so the rows
 * come only from the group's element list through SimpleTableModel.
 */
package com.syrorio.shelp.tech.access.contents.table;

import com.syrorio.shelp.common.Language;
import com.syrorio.shelp.proxy.types.Machine;
import com.syrorio.shelp.tech.access.AccessPanelListener;
import com.syrorio.shelp.tech.access.dnd.MachineTransferable;
import com.syrorio.shelp.tech.access.dnd.TransferEntry;
import com.syrorio.shelp.tech.access.model.machine.MachineGroup;
import com.syrorio.shelp.tech.access.model.machine.MachineTreeModel;
import com.syrorio.shelp.tech.hierarchy.ui.SelectionUtil;

import java.awt.datatransfer.Transferable;
import java.awt.event.KeyEvent;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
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
import utils.swing.customlaf.QuaneVikLookAndFeel;
import utils.swing.mouse.ClickProximityTracker;
import utils.swing.renderers.BorderedTableCellRendererWrapper;
import utils.swing.simplelist.SimpleList;
import utils.swing.simplelist.jtable.SimpleTableModel;
import utils.swing.simplelist.jtable.TableStructure;
import utils.switches.Switches;

public class MachineTable extends AbstractMachineTable
{
    /**
     * The group's element list, wrapped by the SimpleTableModel so that table rows follow its
     * contents; isEmpty and select also read it.
     */
    private SimpleList<Machine> machineList;

	private MachineTableRenderer machineTableRenderer;
    private int prevColumnCount = 0;
    
    // ......................................................
    // .. Constructors ......................................
    // ......................................................
    public MachineTable(MachineTreeModel model, MachineGroup group, 
            AccessPanelListener accessPanelListener,
            TableGroupPanel tableGroupPanel, boolean showMachineIcons)
    {
        super(group, accessPanelListener, tableGroupPanel);
        // Must be assigned before initUI, which builds the table model from machineList.
        machineList = group.getElements();
        this.initUI(showMachineIcons);
        
        // For Drag-and-Drop: Set the DragEnabled.
        table.setDragEnabled(true);
        // Drag setup has to come after initUI because table is only created there.
        table.setTransferHandler(new MachineTableTransferHandler());
    }
    
    // ......................................................
    // .. Methods ...........................................
    // ......................................................
    private void initUI(boolean showMachineIcons)
    {
        // One column with an empty identifier and a localised header; the double-click handler and
        // getSelectedMachines read column 0 and keep only values that are Machine instances.
        TableStructure ts = TableStructure.createTableStructure(Machine.class, new String[]{ "" }, new String[] { Language.get("REMOTE_MACHINE") });
        model = new SimpleTableModel(machineList, ts);
        
        // Create our table.
        table = new SHJTable(model) {
            @Override
            public void changeSelection(int rowIndex, int columnIndex, boolean toggle, boolean extend) {
                
                // The local name model shadows the table model field; each click or key selection
                // is reported with this panel to the groups list's SelectionUtil before the table
                // applies it itself.
                SelectionUtil model = tableGroupPanel.getGroupsList().getSelectionModel();
                model.changeSelection(tableGroupPanel, rowIndex, toggle, extend);
                super.changeSelection(rowIndex, columnIndex, toggle, extend);
            }
            @Override
            protected boolean processKeyBinding(KeyStroke ks, KeyEvent e, int condition, boolean pressed)
            {
            	// After Swing has handled a keystroke bound to selectAll, selectAllExceptIn is
            	// also called on the groups list with this panel; this happens only if the table
            	// is enabled and both maps exist.
            	boolean result = super.processKeyBinding(ks, e, condition, pressed);
            	if(result)
            	{
            		InputMap map = this.getInputMap(condition);
            		ActionMap am = this.getActionMap();
            		if(map != null && am != null && isEnabled())
            		{
	            		Object binding = map.get(ks);
	            		if (binding.equals("selectAll"))
	            		{
	            			tableGroupPanel.getGroupsList().selectAllExceptIn(tableGroupPanel);
	            		}
            		}
            	}
            	return result;
            }
        };
        
        // Add a listener to the table for a selection change. Any listener that
        // is checking the selection should keep track of whether or not the 
        // event is adjusting (multiple change events may get fired for one 
        // mouse click).
        table.getSelectionModel().addListSelectionListener(new MachineSelectionListener());
        
        // Row height goes through the same look-and-feel scale as the column widths in
        // MachineTableColumns.
        table.setRowHeight(QuaneVikLookAndFeel.scale(26));

        machineTableRenderer = new MachineTableRenderer(tableGroupPanel, showMachineIcons);
        // Every column uses MachineTableRenderer, wrapped to add a 3-unit left inset.
        table.setDefaultRenderer(Object.class, new BorderedTableCellRendererWrapper(machineTableRenderer, SHBorderFactory.createEmptyBorder(0, 3, 0, 0)));
        
        // Add the DoubleClickAdapter as a MouseListener.
        table.addMouseListener(new DoubleClickAdapter());
    }
    
    /**
     * Does nothing, so rows keep the order of machineList.
     */
    @Override
    public void sortByColumn(int columnToSortBy, boolean ascending)
    {
    }
    
    class DoubleClickAdapter extends MouseAdapter
    {
        /**
         * Records each press so mouseClicked can ask isValidMultiClick whether the two clicks of a
         * double click count.
         */
        ClickProximityTracker tracker = new ClickProximityTracker();
        @Override
        public void mousePressed(MouseEvent e) { tracker.mousePressed(e); }
        
        @Override
        public void mouseClicked(MouseEvent e)
        {
            if(e.getClickCount() == 2)
            {
                // A double click is accepted if the tracker approves it, and always when the
                // SH_doubleClickLaunchRequiresProximity switch is off.
                if(tracker.isValidMultiClick() || !Switches.SH_doubleClickLaunchRequiresProximity)
                {
                    int row = table.rowAtPoint(e.getPoint());
                    
                    // rowAtPoint gives -1 for a point outside every row, so a double click on
                    // empty space does nothing.
                    if(row != -1)
                    {
                        // If the row holds a Machine, connect to it.
                        Object o = table.getValueAt(row, 0);
                        if(o instanceof Machine)
                        {
                            Machine machine = (Machine)o;
                            accessPanelListener.connectToMachine(machine);
                        }
                    }
                }
            }
        }
    }
	
    class MachineSelectionListener implements ListSelectionListener
    {
        @Override
        public void valueChanged(ListSelectionEvent e)
        {
            // Ignore value adjustments, allow it to happen after.
            if(e.getValueIsAdjusting()) { return; }
            
            // Update the TableGroupPanel which contains this table.
            tableGroupPanel.getGroupsList().notifySelectionChange();
        }
    }
    
    /**
     * The model-change callbacks are no-ops here; rows come from machineList through
     * SimpleTableModel.
     */
    @Override
    public void groupsRemoved(MachineGroup parentGroup, MachineGroup[] removedChildren, int[] removedIndices) { }

    @Override
    public void groupsAdded(MachineGroup parentGroup, MachineGroup[] insertedChildren, int[] insertedIndices) { }

    @Override
    public void groupsChanged(MachineGroup parentGroup, MachineGroup[] insertedChildren, int[] insertedIndices) { }

    @Override
    public void machinesChanged(MachineGroup parent, Machine[] inserted, Machine[] removed, Machine[] updated, Machine.MachineChanges updateResults) { }

    @Override
    public boolean isEmpty() { return machineList.size() == 0; }

    @Override
    public Machine[] getSelectedMachines()
    {
        // Reads column 0 of each selected row in ascending row order and keeps only Machine
        // values; the result is an empty array when nothing is selected.
        int[] selectedRows = table.getSelectedRows();
        ArrayList<Machine> selectedMachines = new ArrayList<Machine>();
        
        for(int r = 0; r < selectedRows.length; r++) {
            // An out-of-range row index is logged and skipped rather than ending the loop.
            try
            {
                Object o = table.getValueAt(selectedRows[r], 0);
                if(o instanceof Machine) {
                    selectedMachines.add((Machine)o);
                }
            }
            catch(IndexOutOfBoundsException ex) { ex.printStackTrace(); }
        }
        
        return selectedMachines.toArray(new Machine[0]);
    }

    @Override
    public void filterProcessorChanged()
    {
        // Unused.
    }
    
    // ......................................................
    // .. Drag 'N' Drop Methods .............................
    // ......................................................
    class MachineTableTransferHandler extends TransferHandler
	{
		@Override
		public int getSourceActions(JComponent c)
		{
			// Dragging is offered only as a move, and only with permission to manage persistent
			// connections; NONE stops a drag from starting.
			if(accessPanelListener.getTechClient().getPermissions().canManagePersistentConnections())
			{
				return TransferHandler.MOVE;
			}
			else { return TransferHandler.NONE; }
		}
		
		@Override
		public Transferable createTransferable(JComponent c)
		{
			// Get the Machines selected in the Drag Source.
			Machine[] selectedMachines = getSelectedMachines();

			// Wrap the selected Machines into a TransferEntry.
			TransferEntry<MachineGroup, Machine> entry = new TransferEntry<MachineGroup, Machine>(group, selectedMachines);
			
			// A single entry pairs the selected machines with the group they were dragged from.
			return new MachineTransferable(new TransferEntry[] { entry });
		}
		
		/**
		 * Does nothing after the drop, so the source list is not changed here even for MOVE.
		 */
		@Override
		public void exportDone(JComponent c, Transferable t, int action)
		{
		}
	}
	
	/**
	 * Selects the given machine in the table.
	 */
    public void select(Machine machine)
    {
        // The position in machineList is used directly as the table row index.
        int index = machineList.indexOf(machine);
        table.getSelectionModel().setSelectionInterval(index, index);
    }
}
