package com.syrorio.shelp.tech.alerts.alerts.contents.table;

import com.syrorio.shelp.common.Language;
import com.syrorio.shelp.proxy.types.Alert;
import com.syrorio.shelp.proxy.types.LocatedAlert;
import com.syrorio.shelp.proxy.types.Machine;
import com.syrorio.shelp.proxy.types.ResourceContainer;
import com.syrorio.shelp.tech.access.dnd.AlertTransferable;
import com.syrorio.shelp.tech.access.dnd.TransferEntry;
import com.syrorio.shelp.tech.alerts.AlertPanelListener;
import com.syrorio.shelp.tech.alerts.ResourceContainerGroup;
import com.syrorio.shelp.tech.alerts.alerts.model.AlertModelChangeListener;
import com.syrorio.shelp.tech.alerts.alerts.model.AlertTreeModel;
import com.syrorio.shelp.tech.hierarchy.ui.SelectionUtil;

import java.awt.datatransfer.Transferable;
import java.awt.event.KeyEvent;
import java.util.ArrayList;

import javax.swing.ActionMap;
import javax.swing.InputMap;
import javax.swing.JComponent;
import javax.swing.JTable;
import javax.swing.KeyStroke;
import javax.swing.TransferHandler;
import javax.swing.event.ListSelectionEvent;
import javax.swing.event.ListSelectionListener;

import utils.swing.components.SHJTable;
import utils.swing.customlaf.SHBorderFactory;
import utils.swing.customlaf.QuaneVikLookAndFeel;
import utils.swing.renderers.BorderedTableCellRendererWrapper;
import utils.swing.simplelist.SimpleList;
import utils.swing.simplelist.jtable.SimpleTableModel;
import utils.swing.simplelist.jtable.TableStructure;

/**
 * This class implements the table showing the alerts of a group, including its selection handling, rendering and drag support.
 */
public class AlertTable implements AlertModelChangeListener {
	
	private SimpleTableModel model;
	
	private SHJTable table;
	
	private AlertPanelListener accessPanelListener;
	
	private ResourceContainerGroup group;
	private SimpleList<ResourceContainer> alertList;
	private AlertGroupPanel tableGroupPanel;
	private AlertLiveInfoProvider alertInfo;
	
	/**
	 * Creates the table by defining the model and the data and creating the table. After that drag support is enabled.
	 * 
	 * @param machineModel the model containing the alerts and groups connected to this instance
	 * @param group the ResourceContainerGroup which contains elements from hierarchy model
	 * @param accessPanelListener the listener which handles all table actions
	 * @param tableGroupPanel the group panel this table is shown in
	 * @param alertInfo the provider of live alert information used by the renderer
	 */
	public AlertTable(AlertTreeModel machineModel, ResourceContainerGroup group, AlertPanelListener accessPanelListener, AlertGroupPanel tableGroupPanel, AlertLiveInfoProvider alertInfo) {
		
		this.accessPanelListener = accessPanelListener;
		// The table model reads this list directly. getSelectedAlerts and select treat table row
		// indexes as indexes into it.
		this.alertList = group.getElements();
		this.tableGroupPanel = tableGroupPanel;
		this.group = group;
		this.alertInfo = alertInfo;
		
		initUI();
		// Drag setup comes after initUI because the table is created there.
		table.setDragEnabled(true);
		table.setTransferHandler(new AlertTableTransferHandler());
	}

	/**
	 * 
	 * @return the reference to the initialized table
	 */
	public SHJTable getRootComponent() {
		return this.table;
	}
	
	
	
	/**
	 * Creates the table model and the table and sets up selection handling and rendering.
	 */
	private void initUI() {
		TableStructure ts = TableStructure.createTableStructure(Alert.class, new String[]{""}, new String[]{Language.get("ALERT_NAME")});
		this.model = new SimpleTableModel(this.alertList, ts);
		this.table = new SHJTable(model) {

			@SuppressWarnings("unchecked")
			@Override
			public void changeSelection(int rowIndex, int columnIndex, boolean toggle, boolean extend) {
				// The selection model shared across all group panels is updated before the table's
				// own selection, so selections in other groups follow the same click.
				SelectionUtil<ResourceContainerGroup, ResourceContainer> model =  AlertTable.this.tableGroupPanel.getGroupsList().getSelectionModel();
				model.changeSelection(AlertTable.this.tableGroupPanel, rowIndex, toggle, extend);
				super.changeSelection(rowIndex, columnIndex, toggle, extend);
			}

			@Override
			protected boolean processKeyBinding(KeyStroke ks, KeyEvent e, int condition, boolean pressed) {
				// After the table has handled a key binding, a select-all also reaches the other
				// group panels through selectAllExceptIn. Without maps, or when disabled, the
				// result is returned unchanged.
				boolean result = super.processKeyBinding(ks, e, condition, pressed);
				if(result) {
					InputMap map = getInputMap(condition);
					ActionMap am = getActionMap();
					if(map == null) {
						return result;
					}
					if(am == null) {
						return result;
					}
					if(! isEnabled()) {
						return result;
					}
					Object binding = map.get(ks);
					if(binding.equals("selectAll")) {
						AlertTable.this.tableGroupPanel.getGroupsList().selectAllExceptIn(AlertTable.this.tableGroupPanel);
					}
				}
				return result;
			}
		};
		
		this.table.getSelectionModel().addListSelectionListener(new AlertSelectionListener());
		// The 26-pixel row height is scaled with the look and feel.
		this.table.setRowHeight(QuaneVikLookAndFeel.scale(26));
		// Cells get a 5-pixel left inset.
		this.table.setDefaultRenderer(Object.class, new BorderedTableCellRendererWrapper(new AlertTableRenderer(this.tableGroupPanel, alertInfo), SHBorderFactory.createEmptyBorder(0, 5, 0, 0)));
	}

	
	
	class AlertSelectionListener implements ListSelectionListener {

		@Override
		public void valueChanged(ListSelectionEvent e) {
			//an alert was selected
			
			if(e.getValueIsAdjusting()) {
				return;
			}
			

			AlertTable.this.tableGroupPanel.getGroupsList().notifySelectionChange();
		}
		
	}
	
	@Override
	public void groupsRemoved(ResourceContainerGroup parentGroup, ResourceContainerGroup[] removedChildren, int[] removedIndices) {
		//nothing to do
	}
	
	@Override
	public void groupsAdded(ResourceContainerGroup parentGroup, ResourceContainerGroup[] insertedChildren, int[] insertedIndices) {
		//nothing to do
	}
	
	@Override
	public void groupsChanged(ResourceContainerGroup parentGroup, ResourceContainerGroup[] insertedChildren, int[] insertedIndices) {
		//nothing to do
	}

	@Override
	public void machinesChanged(ResourceContainerGroup parent, ResourceContainer[] inserted, ResourceContainer[] removed, ResourceContainer[] updated, Machine.MachineChanges updateResults) {
		//nothing to do
	}
	
	/**
	 * 
	 * @return true if the table is empty
	 */
	public boolean isEmpty() {
		return this.alertList.size() == 0;
	}
	
	/**
	 * 
	 * @param table table to get the alerts from
	 * @return the alerts selected in the table
	 */
	public static Alert[] getSelectedAlerts(JTable table) {
		int[] selectedRows = table.getSelectedRows();
		ArrayList<Alert> selectedAlerts = new ArrayList<Alert>();
		for(int i=0; i<selectedRows.length; i++) {
			Object selection = table.getValueAt(selectedRows[i], 0);
			if(selection instanceof Alert) {
				selectedAlerts.add((Alert)selection);
			}
		}
		return selectedAlerts.toArray(new Alert[0]);
	}
	/**
	 * Rows are resolved through alertList. A selected row beyond the list size is logged and
	 * skipped instead of thrown, and the size taken before the lookup is printed next to the
	 * current one.
	 */
	public LocatedAlert[] getSelectedAlerts() {
		int[] selectedRows = table.getSelectedRows();
		ArrayList<LocatedAlert> selectedAlerts = new ArrayList<LocatedAlert>();
		for(int i=0; i<selectedRows.length; i++) {
			int selectedRow = selectedRows[i];
			int alertListSize = this.alertList.size();
			try {
				Object selection = this.alertList.get(selectedRow);
				if(selection instanceof LocatedAlert) {
					selectedAlerts.add((LocatedAlert)selection);
				}
			} catch(IndexOutOfBoundsException ex) {
				ex.printStackTrace();
				System.out.println("Selected row = "+selectedRow);
				System.out.println("AlertListSize = "+alertListSize+" vs "+this.alertList.size());
			}
		}
		return selectedAlerts.toArray(new LocatedAlert[0]);
	}
	
	@Override
	public void filterProcessorChanged() {
		//nothing to do
	}

	public void select(ResourceContainer alert) {
		int index = alertList.indexOf(alert);
		table.getSelectionModel().setSelectionInterval(index, index);
	}
	
	
	class AlertTableTransferHandler extends TransferHandler {
		@Override
		public int getSourceActions(JComponent c) {
			// Alerts can only be moved by dragging, never copied.
			return TransferHandler.MOVE;
		}
		@Override
		public Transferable createTransferable(JComponent c) {
			// The source group travels with the selected alerts, so the drop side knows where they
			// came from.
			LocatedAlert[] selectedAlerts = AlertTable.this.getSelectedAlerts();
			TransferEntry<ResourceContainerGroup, ResourceContainer> entry = new TransferEntry<ResourceContainerGroup, ResourceContainer>(group, selectedAlerts);

			return new AlertTransferable(new TransferEntry[]{entry});
		}
		@Override
		public void exportDone(JComponent c, Transferable t, int action) {
			//nothing to do
		}
	}
	
}
