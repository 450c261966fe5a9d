/*
 * Wraps a single-column SHJTable that lists one group's alerts, backed by a SimpleTableModel over
 * the list returned by group.getElements(). The table overrides changeSelection to route every
 * selection through the group list's SelectionUtil, and extends a select-all key press to the
 * other group panels. A selection listener tells the group list once a selection gesture finishes.
 * Dragging exports the selected LocatedAlerts together with this group as a MOVE. Rows are drawn
 * by AlertTableRenderer, which paints the remaining columns itself.
 */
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
import utils.swing.customlaf.QuaneVikLookAndFeel;
import utils.swing.simplelist.SimpleList;
import utils.swing.simplelist.jtable.SimpleTableModel;
import utils.swing.simplelist.jtable.TableStructure;

public class AlertTable implements AlertModelChangeListener {
	private SimpleTableModel model;
	private SHJTable table;
	private AlertPanelListener accessPanelListener;
	private ResourceContainerGroup group;
	/**
	 * Used both as the table's data and for index lookups; getSelectedAlerts and select treat view
	 * row indexes as positions in this list.
	 */
	private SimpleList<ResourceContainer> alertList;
	private AlertGroupPanel tableGroupPanel;
	private AlertLiveInfoProvider alertInfo;

	public AlertTable(AlertTreeModel model, ResourceContainerGroup group,
			AlertPanelListener accessPanelListener,
			AlertGroupPanel tableGroupPanel, AlertLiveInfoProvider alertInfo) {
		this.accessPanelListener = accessPanelListener;
		this.alertList = group.getElements();
		this.tableGroupPanel = tableGroupPanel;
		this.group = group;
		this.alertInfo = alertInfo;
		// initUI creates the table, so it must run before the drag settings below.
		initUI();

		table.setDragEnabled(true);
		table.setTransferHandler(new AlertTableTransferHandler());
	}

	public SHJTable getRootComponent() {
		return table;
	}

	private void initUI() {
		// Only the name column exists in the table model; the other columns are drawn by the
		// renderer.
		TableStructure ts = TableStructure.createTableStructure(Alert.class,
				new String[] { "" }, new String[] { Language
						.get("ALERT_NAME") });
		model = new SimpleTableModel(alertList, ts);

		table = new SHJTable(model) {
			public void changeSelection(int rowIndex, int columnIndex,
					boolean toggle, boolean extend) {
				SelectionUtil<ResourceContainerGroup, ResourceContainer> model = tableGroupPanel
						.getGroupsList().getSelectionModel();
				// The group-wide selection model is updated before the table's own selection, so
				// the other group panels can be adjusted to match this click, toggle or extend.
				model.changeSelection(tableGroupPanel, rowIndex, toggle, extend);
				super.changeSelection(rowIndex, columnIndex, toggle, extend);
			}

			protected boolean processKeyBinding(KeyStroke ks, KeyEvent e,
					int condition, boolean pressed) {
				// The extra handling only runs when the table consumed the key. After a select-all
				// binding has selected every row here, the rows of all other group panels are
				// selected too.
				boolean result = super.processKeyBinding(ks, e, condition,
						pressed);
				if (result) {
					InputMap map = getInputMap(condition);
					ActionMap am = getActionMap();
					if (map != null && am != null && isEnabled()) {
						Object binding = map.get(ks);
						if (binding.equals("selectAll")) {
							tableGroupPanel.getGroupsList()
									.selectAllExceptIn(tableGroupPanel);
						}
					}
				}
				return result;
			}
		};

		table.getSelectionModel().addListSelectionListener(
				new AlertSelectionListener());

		// Scaled so the 26-pixel row height follows the look and feel's UI scaling.
		table.setRowHeight(QuaneVikLookAndFeel.scale(26));
		table.setDefaultRenderer(Object.class, new AlertTableRenderer(
				tableGroupPanel, alertInfo));
	}

	class AlertSelectionListener implements ListSelectionListener {
		@Override
		public void valueChanged(ListSelectionEvent e) {
			// Skips the intermediate events of a drag-selection so the group list is notified
			// once, when the selection settles.
			if (e.getValueIsAdjusting()) {
				return;
			}

			tableGroupPanel.getGroupsList().notifySelectionChange();
		}
	}

	public void groupsRemoved(ResourceContainerGroup parentGroup,
			ResourceContainerGroup[] removedChildren, int[] removedIndices) {
	}

	public void groupsAdded(ResourceContainerGroup parentGroup,
			ResourceContainerGroup[] insertedChildren, int[] insertedIndices) {
	}

	public void groupsChanged(ResourceContainerGroup parentGroup,
			ResourceContainerGroup[] updatedChildren, int[] updatedIndices) {
	}

	@Override
	public void machinesChanged(ResourceContainerGroup parent,
			ResourceContainer[] inserted, ResourceContainer[] removed,
			ResourceContainer[] updated, Machine.MachineChanges updateResults) {
	}

	public boolean isEmpty() {
		return alertList.size() == 0;
	}

   /**
    * Works on any JTable: it reads the column 0 value of each selected row from the table model
    * and keeps only Alert instances, so the result may be shorter than the number of selected
    * rows.
    */
   public static Alert[] getSelectedAlerts(JTable table) {
      int[] selectedRows = table.getSelectedRows();
      ArrayList<Alert> selectedAlerts = new ArrayList<Alert>();
      for (int i = 0; i < selectedRows.length; i++) {
         Object selection = table.getValueAt(selectedRows[i], 0);
         if (selection instanceof Alert) {
            selectedAlerts.add((Alert) selection);
         }
      }

      return selectedAlerts.toArray(new Alert[0]);
   }

	/**
	 * Reads alertList directly by row index. A row outside the list is logged with the list size
	 * before and after the lookup, so a list that changed meanwhile shows up, and that row is left
	 * out of the result.
	 */
	public LocatedAlert[] getSelectedAlerts() {
		int[] selectedRows = table.getSelectedRows();
		ArrayList<LocatedAlert> selectedAlerts = new ArrayList<LocatedAlert>();
		for (int i = 0; i < selectedRows.length; i++) {
			int selectedRow = selectedRows[i];
			int alertListSize = alertList.size();
			try {
				Object selection = alertList.get(selectedRow);
				if (selection instanceof LocatedAlert) {
					selectedAlerts.add((LocatedAlert) selection);
				}
			} catch (IndexOutOfBoundsException ex) {
				ex.printStackTrace();
				System.out.println("Selected row = " + selectedRow);
				System.out.println("AlertListSize = " + alertListSize + " vs "
						+ alertList.size());
			}
		}

		return selectedAlerts.toArray(new LocatedAlert[0]);
	}

	public void filterProcessorChanged() {
	}

	public void select(ResourceContainer alert) {
		// Selects exactly the one row at the alert's list position, replacing any previous
		// selection.
		int index = alertList.indexOf(alert);
		table.getSelectionModel().setSelectionInterval(index, index);
	}

	class AlertTableTransferHandler extends TransferHandler {

		@Override
		public int getSourceActions(JComponent c) {
			return MOVE;
		}

		@Override
		public Transferable createTransferable(JComponent c) {
			// All selected alerts are packed, with this group as their source, into a single
			// TransferEntry.
			LocatedAlert[] selectedAlerts = getSelectedAlerts();
			TransferEntry<ResourceContainerGroup, ResourceContainer> entry = new TransferEntry<ResourceContainerGroup, ResourceContainer>(
					group, selectedAlerts);
			return new AlertTransferable(new TransferEntry[] { entry });
		}

		@Override
		public void exportDone(JComponent c, Transferable t, int action) {
		}
	}
}
