/*
 * Builds the single-column Swing table for one server-event group, backed directly by the group's
 * element list. Row selection is reported both to the shared groups list and to the table, so
 * selections across several groups act as one. A select-all key press also extends the selection
 * into the other groups. Dragging exports the selected ServerEvent rows together with their group
 * as a move.
 */
package com.syrorio.shelp.tech.alerts.events.server.contents;

import com.syrorio.shelp.common.Language;
import com.syrorio.shelp.proxy.types.Alert;
import com.syrorio.shelp.proxy.types.Machine;
import com.syrorio.shelp.proxy.types.ResourceContainer;
import com.syrorio.shelp.proxy.types.ServerEvent;
import com.syrorio.shelp.tech.access.dnd.AlertTransferable;
import com.syrorio.shelp.tech.access.dnd.TransferEntry;
import com.syrorio.shelp.tech.alerts.AlertPanelListener;
import com.syrorio.shelp.tech.alerts.ResourceContainerGroup;
import com.syrorio.shelp.tech.alerts.alerts.model.AlertModelChangeListener;
import com.syrorio.shelp.tech.alerts.events.server.model.ServerEventsTreeModel;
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

public class ServerEventsTable implements AlertModelChangeListener {
	private SimpleTableModel model;
	private SHJTable table;
	private AlertPanelListener accessPanelListener;
	private ResourceContainerGroup group;
	private SimpleList<ResourceContainer> alertList;
	private ServerEventsGroupPanel tableGroupPanel;

	public ServerEventsTable(ServerEventsTreeModel model, ResourceContainerGroup group, AlertPanelListener accessPanelListener, ServerEventsGroupPanel tableGroupPanel) {
		this.accessPanelListener = accessPanelListener;
		// The group's own element list is kept, not a copy, so the table model, isEmpty and the
		// selection lookups all read the same live list.
		this.alertList = group.getElements();
		this.tableGroupPanel = tableGroupPanel;
		this.group = group;
		// initUI creates the table, so the drag settings below must come after it.
		initUI();
		table.setDragEnabled(true);
		table.setTransferHandler(new AlertTableTransferHandler());
	}

	public SHJTable getRootComponent() {
		return table;
	}

	private void initUI() {
		// There is one column, typed Alert, whose header is the localised alert-name text.
		TableStructure ts = TableStructure.createTableStructure(Alert.class, new String[] { "" }, new String[] { Language.get("ALERT_NAME"), });

		model = new SimpleTableModel(alertList, ts);

		table = new SHJTable(model) {
			public void changeSelection(int rowIndex, int columnIndex, boolean toggle, boolean extend) {
				// The shared selection util is told about the click first, so it can update the
				// other groups before the JTable changes its own row selection.
				SelectionUtil<ResourceContainerGroup, ResourceContainer> model = tableGroupPanel.getGroupsList().getSelectionModel();
				model.changeSelection(tableGroupPanel, rowIndex, toggle, extend);
				super.changeSelection(rowIndex, columnIndex, toggle, extend);
			}

			protected boolean processKeyBinding(KeyStroke ks, KeyEvent e, int condition, boolean pressed) {
				// Only key strokes that the JTable actually handled are checked further.
				boolean result = super.processKeyBinding(ks, e, condition, pressed);
				if (result) {
					InputMap map = getInputMap(condition);
					ActionMap am = getActionMap();

					if (map != null && am != null && isEnabled()) {
						Object binding = map.get(ks);
						// Select-all also selects the elements of the other groups
						if (binding.equals("selectAll")) {
							// The other groups are selected separately because the table's own
							// select-all action reaches only this table.
							tableGroupPanel.getGroupsList().selectAllExceptIn(tableGroupPanel);
						}
					}
				}
				return result;
			}
		};

		// Selection changes in this table are forwarded to the groups list through
		// AlertSelectionListener.
		table.getSelectionModel().addListSelectionListener(new AlertSelectionListener());
		// The row height is scaled through the look and feel so it follows the display scale.
		table.setRowHeight(QuaneVikLookAndFeel.scale(26));

		// Every cell uses the server-events renderer, wrapped with a 3-pixel empty border on the
		// left.
		table.setDefaultRenderer(Object.class, new BorderedTableCellRendererWrapper(new ServerEventsTableRenderer(tableGroupPanel), SHBorderFactory.createEmptyBorder(0, 3, 0, 0)));
	}

	class AlertSelectionListener implements ListSelectionListener {
		@Override
		public void valueChanged(ListSelectionEvent e) {
			// Events that are still adjusting, such as during a mouse drag, are skipped so the
			// groups list is notified once per finished change.
			if (e.getValueIsAdjusting())
				return;
			tableGroupPanel.getGroupsList().notifySelectionChange();
		}
	}

	@Override
	public void groupsRemoved(ResourceContainerGroup parentGroup, ResourceContainerGroup[] removedChildren, int[] removedIndices) {}

	@Override
	public void groupsAdded(ResourceContainerGroup parentGroup, ResourceContainerGroup[] insertedChildren, int[] insertedIndices) {}

	@Override
	public void groupsChanged(ResourceContainerGroup parentGroup, ResourceContainerGroup[] insertedChildren, int[] insertedIndices) {}

	@Override
	public void machinesChanged(ResourceContainerGroup parent, ResourceContainer[] inserted, ResourceContainer[] removed, ResourceContainer[] updated, Machine.MachineChanges updateResults) {}

	public boolean isEmpty() {
		// The table counts as empty exactly when the group's element list has no elements.
		return alertList.size() == 0;
	}

	/**
	 * This static variant reads column 0 through the table's own getValueAt and keeps only Alert
	 * values.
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

	public ResourceContainer[] getSelectedAlerts() {
		int[] selectedRows = table.getSelectedRows();
		ArrayList<ResourceContainer> selectedAlerts = new ArrayList<ResourceContainer>();
		// Each selected view row is used as an index into alertList, which assumes rows appear in
		// list order.
		for (int i = 0; i < selectedRows.length; i++) {
			if (i < selectedRows.length) {
				int size = alertList.size();
				// Skip selected rows beyond the end of the list
				if (selectedRows[i] < size) {
					Object selection = alertList.get(selectedRows[i]);
					// Only ServerEvent elements are returned, so other ResourceContainer types in
					// the list are left out.
					if (selection instanceof ServerEvent) {
						selectedAlerts.add((ServerEvent) selection);
					}
				}
			}
		}
		return selectedAlerts.toArray(new ResourceContainer[0]);
	}

	@Override
	public void filterProcessorChanged() {}

	public void select(ResourceContainer alert) {
		// The element's position in alertList becomes a single-row selection.
		int index = alertList.indexOf(alert);
		table.getSelectionModel().setSelectionInterval(index, index);
	}

	class AlertTableTransferHandler extends TransferHandler {
		@Override
		public int getSourceActions(JComponent c) {
			// This table offers only moves as a drag source, not copies.
			return MOVE;
		}

		@Override
		public Transferable createTransferable(JComponent c) {
			ResourceContainer[] selectedAlerts = getSelectedAlerts();
			// The source group travels with the dragged elements so a drop target can tell where
			// they came from.
			TransferEntry<ResourceContainerGroup, ResourceContainer> entry = new TransferEntry<ResourceContainerGroup, ResourceContainer>(group, selectedAlerts);
			return new AlertTransferable(new TransferEntry[] { entry });
		}

		@Override
		public void exportDone(JComponent c, Transferable t, int action) {}

	}

}
