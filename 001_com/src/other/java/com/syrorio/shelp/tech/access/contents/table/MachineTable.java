/*
 * Shows the machines of one group as a sortable Swing table and ties its selection, keyboard
 * navigation, double-click and drag behaviour to the surrounding group list. The constructor takes
 * the group's live element list, builds the model, sorter and renderer over it, then adds drag
 * support. Selection changes go to the group list's shared selection model, so that selection can
 * span several group panels. Key presses that reach the first or last row move focus into the
 * neighbouring group. sortByColumn may be called again whenever the visible column count changes.
 */
package com.syrorio.shelp.tech.access.contents.table;

import com.syrorio.shelp.common.Language;
import com.syrorio.shelp.hierarchy.model.TreeElement;
import com.syrorio.shelp.proxy.TechGroupPermissions;
import com.syrorio.shelp.proxy.types.Machine;
import com.syrorio.shelp.proxy.types.MachineInfo;
import com.syrorio.shelp.tech.access.AccessPanelListener;
import com.syrorio.shelp.tech.access.contents.table.remotework.RemoteWorkColumns;
import com.syrorio.shelp.tech.access.contents.table.remotework.RemoteWorkTableRenderer;
import com.syrorio.shelp.tech.access.dnd.MachineTransferable;
import com.syrorio.shelp.tech.access.dnd.TransferEntry;
import com.syrorio.shelp.tech.access.model.machine.MachineGroup;
import com.syrorio.shelp.tech.access.model.machine.MachineTreeModel;
import com.syrorio.shelp.tech.hierarchy.model.TreeGroup;
import com.syrorio.shelp.tech.hierarchy.ui.AbstractGroupPanel;
import com.syrorio.shelp.tech.hierarchy.ui.SelectionUtil;

import java.awt.Graphics;
import java.awt.Rectangle;
import java.awt.datatransfer.Transferable;
import java.awt.dnd.DnDConstants;
import java.awt.event.KeyEvent;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;

import javax.swing.ActionMap;
import javax.swing.InputMap;
import javax.swing.JComponent;
import javax.swing.KeyStroke;
import javax.swing.RowSorter;
import javax.swing.SortOrder;
import javax.swing.TransferHandler;
import javax.swing.event.ListSelectionEvent;
import javax.swing.event.ListSelectionListener;
import javax.swing.table.TableModel;
import javax.swing.table.TableRowSorter;

import utils.progtools.DataUtil;
import utils.progtools.comparators.IPComparator;
import utils.swing.components.AlertGradientTableCellRenderer;
import utils.swing.components.SHJTable;
import utils.swing.customlaf.SHBorderFactory;
import utils.swing.customlaf.SHStyle;
import utils.swing.mouse.ClickProximityTracker;
import utils.swing.renderers.BorderedTableCellRendererWrapper;
import utils.swing.simplelist.SimpleList;
import utils.swing.simplelist.jtable.IdentityTypedSupplier;
import utils.swing.simplelist.jtable.SimpleTableModel;
import utils.swing.simplelist.jtable.TableStructure;

/**
 * A table that displays all machines within a group.
 */
public class MachineTable extends AbstractMachineTable{
	/**
	 * The group's own element list, which backs the table model; model indices are positions in
	 * this list.
	 */
	private SimpleList<Machine> machineList;

	private AlertGradientTableCellRenderer tableRenderer;

	private TableRowSorter<TableModel> tableRowSorter;

	private MachineSorter machineSorter=new MachineSorter();

	/**
	 * Starts at 0, so the first sortByColumn call always resets the sorter.
	 */
	private int prevColumnCount=0;

	private final TableGroupList.TableGroupViewMode viewMode;

	public MachineTable(MachineTreeModel model, MachineGroup group, AccessPanelListener accessPanelListener,
			TableGroupPanel tableGroupPanel, boolean showMachineIcons, TableGroupList.TableGroupViewMode viewMode){
		super(group, accessPanelListener, tableGroupPanel);
		this.viewMode=viewMode;
		// Must be assigned before initUI, which builds the table model from this list.
		machineList=group.getElements();
		initUI(showMachineIcons);
		table.setDragEnabled(true);
		// Set after initUI because the table does not exist until then.
		table.setTransferHandler(new MachineTableTransferHandler());
	}

	private void initUI(boolean showMachineIcons){
		TableStructure<Machine> ts=new TableStructure<Machine>(new IdentityTypedSupplier(Machine.class),
				Language.get("REMOTE_MACHINE"));
		model=new SimpleTableModel<Machine>(machineList, ts);

		table=new SHJTable(model){
			@Override
			public void paintComponent(Graphics g){
				super.paintComponent(g);
			}

			@Override
			public void changeSelection(int rowIndex,int columnIndex,boolean toggle,boolean extend){
				@SuppressWarnings("unchecked")
				SelectionUtil<MachineGroup, Machine> model=tableGroupPanel.getGroupsList().getSelectionModel();
				model.changeSelection(tableGroupPanel, rowIndex, toggle, extend);

				super.changeSelection(rowIndex,columnIndex,toggle,extend);
			}

			@Override
			protected boolean processKeyBinding(KeyStroke ks, KeyEvent e, int condition, boolean pressed){
				// Read before super runs, because the key action itself moves the selection, and
				// the row-crossing checks below need the old row.
				int currentlySelectedRow=this.getSelectedRow();
				boolean result=super.processKeyBinding(ks, e, condition, pressed);
				if(result){
					InputMap map=this.getInputMap(condition);
					ActionMap am=this.getActionMap();

					if(map!=null&&am!=null&&isEnabled()){
						Object binding=map.get(ks);
						// Swing's standard table actions are extended so they also act on the
						// other group panels.
						if(binding.equals("selectAll")){
							tableGroupPanel.getGroupsList().selectAllExceptIn(tableGroupPanel);
						}else if(binding.equals("scrollDownChangeSelection")){
							tableGroupPanel.getGroupsList().scrollDown(false);
						}else if(binding.equals("scrollUpChangeSelection")){
							tableGroupPanel.getGroupsList().scrollUp(false);
						}else if(binding.equals("selectFirstColumn")){
							tableGroupPanel.getGroupsList().scrollUp(true);
						}else if(binding.equals("selectLastColumn")){
							tableGroupPanel.getGroupsList().scrollDown(true);
						}else if(binding.equals("selectNextRow")){
							// Example: with 3 rows, Down pressed while row 2 is selected moves to
							// the first machine of the next group; on rows 0 or 1 only the table's
							// own selection moves.
							if(currentlySelectedRow==this.getRowCount()-1){
								@SuppressWarnings("unchecked")
								AbstractGroupPanel<MachineGroup, Machine> nextGroup=tableGroupPanel.getGroupsList().getPreviousOrNextGroup(
										tableGroupPanel, true);
								if(nextGroup!=null){
									this.clearSelection();
									nextGroup.selectFirstElement();
									nextGroup.grabFocus();
								}
							}
						}else if(binding.equals("selectPreviousRow")){
							if(currentlySelectedRow==0){
								@SuppressWarnings("unchecked")
								AbstractGroupPanel<MachineGroup, Machine> nextGroup=tableGroupPanel.getGroupsList().getPreviousOrNextGroup(
										tableGroupPanel, false);
								if(nextGroup!=null){
									this.clearSelection();
									nextGroup.selectLastElement();
									nextGroup.grabFocus();
								}
							}
						}
					}
				}
				return result;
			}
		};
		tableRowSorter=new MachineTableRowSorter(model,viewMode);
		// Re-sorts whenever rows are inserted, removed or updated, so new machines land in their
		// sorted place.
		tableRowSorter.setSortsOnUpdates(true);
		table.setRowSorter(tableRowSorter);
		for(int i=0;i<table.getColumnModel().getColumnCount();i++)
			tableRowSorter.setComparator(i, machineSorter);

		List<RowSorter.SortKey> sortKeys=new ArrayList<RowSorter.SortKey>();
		sortKeys.add(new RowSorter.SortKey(0, SortOrder.ASCENDING));
		tableRowSorter.setSortKeys(sortKeys);

		table.getSelectionModel().addListSelectionListener(new MachineSelectionListener());
		table.setRowHeight(SHStyle.ROW_HEIGHT_CONDENSE);

		TechGroupPermissions permissions;
		// Without a listener, a default permission set is used.
		if(accessPanelListener!=null){
			permissions=accessPanelListener.getTechClient().getPermissions();
		}else{
			permissions=new TechGroupPermissions();
		}

		if(viewMode==TableGroupList.TableGroupViewMode.MODE_MACHINES)
			tableRenderer=new MachineTableRenderer(tableGroupPanel,showMachineIcons,permissions);
		else
			tableRenderer=new RemoteWorkTableRenderer(tableGroupPanel,showMachineIcons,permissions);
		table.setDefaultRenderer(Object.class, new BorderedTableCellRendererWrapper(
				tableRenderer,SHBorderFactory.createEmptyBorder(0, 7, 0, 0)));
		table.addMouseListener(new DoubleClickAdapter());
	}

	@Override
	public void sortByColumn(int columnToSortBy, boolean ascending){
		int columnsToShow;
		if(viewMode==TableGroupList.TableGroupViewMode.MODE_MACHINES)
			columnsToShow=MachineTableColumns.columnsToShow;
		else
			columnsToShow=RemoteWorkColumns.columnsToShow;

		// The sorter's modelStructureChanged drops all custom comparators and the sort order,
		// which is why the loop below sets a comparator for every column again.
		if(columnsToShow!=prevColumnCount){
			prevColumnCount=columnsToShow;
			tableRowSorter.modelStructureChanged();
		}

		// Only one sort key is set, so it replaces any earlier sort column rather than adding a
		// secondary one.
		List<RowSorter.SortKey> sortKeys=new ArrayList<RowSorter.SortKey>();
		sortKeys.add(new RowSorter.SortKey(columnToSortBy, ascending?SortOrder.ASCENDING:SortOrder.DESCENDING));
		for(int i=0;i<columnsToShow;i++){
			if(viewMode==TableGroupList.TableGroupViewMode.MODE_MACHINES){
				// The LAN and WAN IP columns use the IP comparator; every other column falls back
				// to MachineSorter.
				if(i!=MachineTableColumns.getLanIPColumn()&&i!=MachineTableColumns.getWanIPColumn()){
					tableRowSorter.setComparator(i, machineSorter);
				}else{
					tableRowSorter.setComparator(i,IPComparator.INSTANCE);
				}
			}else{
				if(i!=RemoteWorkColumns.getLanIPColumn()&&i!=RemoteWorkColumns.getWanIPColumn()){
					tableRowSorter.setComparator(i, machineSorter);
				}else{
					tableRowSorter.setComparator(i,IPComparator.INSTANCE);
				}
			}
		}
		tableRowSorter.setSortKeys(sortKeys);
	}

	/**
	 * Compares cell values by type. Two Strings compare lexically and two Bytes by their
	 * difference, which can't overflow. Two Integers go to DataUtil.compare, and any other pair
	 * compares by toString. Example: Integer 10 against String "9" compares "10" with "9", so 10
	 * sorts first.
	 */
	public static class MachineSorter implements Comparator<Object>{
		@Override
		public int compare(Object o1,Object o2){
			if(o1 instanceof String&&o2 instanceof String)
				return((String)o1).compareTo((String)o2);
			if(o1 instanceof Byte&&o2 instanceof Byte)
				return(Byte)o1-(Byte)o2;
			if(o1 instanceof Integer&&o2 instanceof Integer)
				return DataUtil.compare((Integer)o1,(Integer)o2);
			return o1.toString().compareTo(o2.toString());
		}
	}

	/**
	 * The typed listener callbacks below do nothing; the table follows its list through the table
	 * model instead.
	 */
	public void groupsRemoved(MachineGroup parentGroup, MachineGroup[] removedChildren, int[] removedIndices){
	}

	public void groupsAdded(MachineGroup parentGroup, MachineGroup[] insertedChildren, int[] insertedIndices){
	}

	public void groupsChanged(MachineGroup parentGroup, MachineGroup[] insertedChildren, int[] insertedIndices){
	}

	public void machinesChanged(MachineGroup parent, Machine[] inserted, Machine[] removed, Machine[] updated,
			Machine.MachineChanges updateResults){
	}

	@Override
	public boolean isEmpty(){
		return machineList.size()==0;
	}

	@Override
	public Machine[] getSelectedMachines(){
		// The selected rows are view indices, and getValueAt also takes a view row, so no sorter
		// conversion is needed here; an empty selection gives an empty array.
		int[] selectedRows=table.getSelectedRows();
		ArrayList<Machine> selectedMachines=new ArrayList<Machine>();
		for(int selectedRow : selectedRows){
			try{
				// Column 0 holds the Machine itself, because the table structure uses an identity
				// supplier.
				Object o=table.getValueAt(selectedRow, 0);
				if(o instanceof Machine)
					selectedMachines.add((Machine)o);
			}catch(IndexOutOfBoundsException ex){
				// A row that vanished between reading the selection and reading its value is
				// printed and skipped.
				ex.printStackTrace();
			}
		}
		return selectedMachines.toArray(new Machine[0]);
	}

	@Override
	public void filterProcessorChanged(){
	}

	public void select(Machine machine){
		// indexOf gives the position in the model list; the sorter turns it into the row shown on
		// screen.
		int index=machineList.indexOf(machine);
		index=tableRowSorter.convertRowIndexToView(index);
		table.getSelectionModel().setSelectionInterval(index, index);
	}

	public Rectangle getElementBounds(Machine machine){
		int index=machineList.indexOf(machine);
		// A machine missing from the list leaves -1, which is passed on unconverted.
		if(index>=0)
			index=tableRowSorter.convertRowIndexToView(index);
		return table.getBoundsForRow(index);
	}

	@Override
	public void machinesChanged(TreeGroup group, TreeElement[] inserted, TreeElement[] removed,
			TreeElement[] updated, Machine.MachineChanges changes){
		machinesChanged((MachineGroup)group, (Machine[])inserted, (Machine[])removed, (Machine[])updated,
				changes);
	}

	@Override
	public void groupsChanged(TreeGroup group, TreeGroup[] groups, int[] indices){
		groupsChanged((MachineGroup)group, (MachineGroup[])groups, indices);
	}

	@Override
	public void groupsAdded(TreeGroup group, TreeGroup[] groups, int[] indices){
		groupsAdded((MachineGroup)group, (MachineGroup[])groups, indices);
	}

	@Override
	public void groupsRemoved(TreeGroup group, TreeGroup[] groups, int[] indices){
		groupsRemoved((MachineGroup)group, (MachineGroup[])groups, indices);
	}

	class MachineSelectionListener implements ListSelectionListener{
		@Override
		public void valueChanged(ListSelectionEvent e){
			// Events fired while the selection is still being dragged are ignored, so the group
			// list is notified once, when the change settles.
			if(e.getValueIsAdjusting())
				return;
			tableGroupPanel.getGroupsList().notifySelectionChange();
		}
	}

	class DoubleClickAdapter extends MouseAdapter{
		ClickProximityTracker tracker=new ClickProximityTracker();

		@Override
		public void mousePressed(MouseEvent e){
			tracker.mousePressed(e);
		}

		@Override
		public void mouseClicked(MouseEvent e){
			// Besides a click count of 2, the tracker must accept the two clicks, as it recorded
			// each press.
			if(e.getClickCount()==2&&tracker.isValidMultiClick()){
				int row=table.rowAtPoint(e.getPoint());
				// -1 means the click fell below the last row.
				if(row!=-1){
					Object o=table.getValueAt(row, 0);
					if(o instanceof Machine){
						Machine machine=((Machine)o);
						accessPanelListener.connectToMachine(machine);
					}
				}
			}
		}
	}

	class MachineTableTransferHandler extends TransferHandler{
		@Override
		public int getSourceActions(JComponent c){
			// Machines can only be dragged, as a move, when the user may manage persistent
			// connections; otherwise no drag starts.
			if(accessPanelListener.getTechClient().getPermissions().canManagePersistentConnections())
				return DnDConstants.ACTION_MOVE;
			else
				return DnDConstants.ACTION_NONE;
		}

		@Override
		public Transferable createTransferable(JComponent c){
			Machine[] selectedMachines=getSelectedMachines();
			int prohibitedCount=0;
			for(Machine m : selectedMachines){
				MachineInfo machineInfo=m.getMachineInfo();
				if(machineInfo!=null){
					if(machineInfo.isMachineGroupManagedByServer())
						prohibitedCount++;
				}
			}
			// Returning null cancels the drag. This happens when every selected machine belongs to
			// a server-managed group, and also when nothing is selected (0 equals 0). Example: 3
			// selected with 2 server-managed gives 2 ≠ 3, so the drag carries all 3.
			if(prohibitedCount==selectedMachines.length)
				return null;

			@SuppressWarnings("unchecked")
			TransferEntry<MachineGroup, Machine> entry=new TransferEntry<MachineGroup, Machine>(
					group, selectedMachines);
			return new MachineTransferable(new TransferEntry[] { entry });
		}

		@Override
		public void exportDone(JComponent c,Transferable t,int action){
		}

	}
}
