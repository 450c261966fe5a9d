/*
 * Shows the elements of one ResourceContainerGroup as a one-column Swing table and keeps its row
 * selection in step with the groups list that holds the owning ServerEventsGroupPanel, so that one
 * selection can span several group panels. The table model is built on the group's own element
 * list, and getSelectedAlerts, select and getElementBounds treat row indices as indices into that
 * list. Clicks and the select-all key go to the groups list selection model as well as to the
 * table, and each settled selection change notifies the groups list. Dragging exports the selected
 * ServerEvent elements, paired with the group, as a move.
 */
package com.syrorio.shelp.tech.alerts.events.server.contents;

import com.syrorio.shelp.common.Language;
import com.syrorio.shelp.hierarchy.model.TreeElement;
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
import com.syrorio.shelp.tech.hierarchy.model.TreeGroup;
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

public class ServerEventsTable implements AlertModelChangeListener {

	private SimpleTableModel model;
	private SHJTable table;
	private AlertPanelListener accessPanelListener;
	private ResourceContainerGroup group;
	/**
	 * Same list object that group.getElements() returned at construction; the table model reads
	 * rows from it.
	 */
	private SimpleList<ResourceContainer> alertList;
	private ServerEventsGroupPanel tableGroupPanel;

	public ServerEventsTable(ServerEventsTreeModel model, ResourceContainerGroup group,
			AlertPanelListener accessPanelListener, ServerEventsGroupPanel tableGroupPanel) {
		this.accessPanelListener = accessPanelListener;
		// The list and the panel must be assigned before initUI, because initUI builds the model
		// from alertList and the table overrides read tableGroupPanel.
		alertList = group.getElements();
		this.tableGroupPanel = tableGroupPanel;
		this.group = group;
		initUI();
		// Drag setup comes after initUI because the table is only created there.
		table.setDragEnabled(true);
		table.setTransferHandler(new ServerEventsTableTransferHandler());
	}

	public SHJTable getRootComponent() {
		return table;
	}

	private void initUI() {
		// Identity structure: each row shows the element itself, in one column titled with the
		// localized ALERT_NAME text.
		TableStructure<Alert> ts = TableStructure.createIdentityTable(Alert.class, new String[] { Language.get("ALERT_NAME") });
		model = new SimpleTableModel(alertList, ts);
		table = new SHJTable(model) {
			@Override
			public void changeSelection(int rowIndex, int columnIndex, boolean toggle, boolean extend) {
				// The groups list selection model is told first, with this panel as the source, so
				// that a click here can clear or extend selection in other group panels before
				// this table changes its own selection.
				SelectionUtil<ResourceContainerGroup, ResourceContainer> model = tableGroupPanel.getGroupsList().getSelectionModel();
				model.changeSelection(tableGroupPanel, rowIndex, toggle, extend);
				super.changeSelection(rowIndex, columnIndex, toggle, extend);
			}

			@Override protected boolean processKeyBinding(KeyStroke ks, KeyEvent e, int condition, boolean pressed) {
				// The table handles the key first; only when a binding consumed it and that
				// binding is "selectAll" are the other group panels also fully selected.
				boolean result = super.processKeyBinding(ks, e, condition, pressed);
				if(result) {
					InputMap map = getInputMap(condition);
					ActionMap am = getActionMap();
					if(map != null && am != null && isEnabled()) {
						Object binding = map.get(ks);
						if(binding.equals("selectAll")) {
							tableGroupPanel.getGroupsList().selectAllExceptIn(tableGroupPanel);
						}
					}
				}
				
				return result;
			}
		};
		// Each selection change in this table reaches the groups list through this listener.
		table.getSelectionModel().addListSelectionListener(new AlertSelectionListener());
		table.setRowHeight(SHStyle.ROW_HEIGHT_CONDENSE);
		// Every column uses the same renderer, with a 3-pixel left inset.
		table.setDefaultRenderer(Object.class,
				new BorderedTableCellRendererWrapper(new ServerEventsTableRenderer(tableGroupPanel), SHBorderFactory.createEmptyBorder(0, 3, 0, 0)));
	}

	public void processRemoval() {
		// Detaches every listener from the table model, so the table stops receiving list updates.
		model.removeAllListeners();
	}

	/**
	 * Tree-change callbacks need no work here and are left empty.
	 */
	public void groupsRemoved(ResourceContainerGroup parentGroup, ResourceContainerGroup[] removedChildren, int[] removedIndices) {}

	public void groupsAdded(ResourceContainerGroup parentGroup, ResourceContainerGroup[] insertedChildren, int[] insertedIndices) { }

	public void groupsChanged(ResourceContainerGroup parentGroup, ResourceContainerGroup[] insertedChildren, int[] insertedIndices) { }

	public void machinesChanged(ResourceContainerGroup parent, ResourceContainer[] inserted, ResourceContainer[] removed, ResourceContainer[] updated, Machine.MachineChanges updateResults) { }

	public boolean isEmpty() {
		return alertList.size() == 0;
	}

	/**
	 * Walks the selected row indices, skips any index at or beyond the current list size, and
	 * keeps only ServerEvent instances. For example, rows {0, 4} over a 3-element list give at
	 * most element 0. An empty selection gives an empty array.
	 */
	public ResourceContainer[] getSelectedAlerts() {
		int[] selectedRows = table.getSelectedRows();
		ArrayList<ResourceContainer> selectedAlerts = new ArrayList<>();
		for(int i=0;i<selectedRows.length;i++) {
			if(i < selectedRows.length) {
				int size = alertList.size();
				if(selectedRows[i] < size) {
					Object selection = alertList.get(selectedRows[i]);
					if(selection instanceof ServerEvent) {
						selectedAlerts.add((ServerEvent) selection);
					} 
				}
			}
		}
		return selectedAlerts.toArray(new ResourceContainer[0]);
	}

	@Override
	public void filterProcessorChanged() { }

	/**
	 * Drag export offers only MOVE, and exportDone does nothing, so the source list is not changed
	 * after a drop.
	 */
	class ServerEventsTableTransferHandler extends TransferHandler {

		@Override
		public int getSourceActions(JComponent c) { 
			return TransferHandler.MOVE; 
		}

		@Override
		public Transferable createTransferable(JComponent c) {
			ResourceContainer[] selectedAlerts = getSelectedAlerts();
			// One entry pairs this table's group with the selected events, so a drop target knows
			// where they came from.
			TransferEntry<ResourceContainerGroup, ResourceContainer> entry = new TransferEntry<>(group, selectedAlerts);
			return new AlertTransferable(new TransferEntry[] { entry });
		}

		@Override
		public void exportDone(JComponent c, Transferable t, int action) { }
	}

	class AlertSelectionListener implements ListSelectionListener {
		@Override public void valueChanged(ListSelectionEvent e) {
			// Intermediate events during a drag-select are skipped, so the groups list is notified
			// once the selection settles.
			if(!e.getValueIsAdjusting()) {
				tableGroupPanel.getGroupsList().notifySelectionChange();
			}
		}
	}

	public void select(ResourceContainer alert) {
		// Selects exactly the row at the element's list index.
		int index = alertList.indexOf(alert);
		table.getSelectionModel().setSelectionInterval(index, index);
	}

	public Rectangle getElementBounds(ResourceContainer alert) {
		// Row bounds come from the element's index in the same list that backs the rows.
		int index = alertList.indexOf(alert);
		return table.getBoundsForRow(index);
	}

	@Override
	public void machinesChanged(TreeGroup group, TreeElement[] inserted, TreeElement[] removed, TreeElement[] updated,
			Machine.MachineChanges changes) {
		// The array casts succeed only when the arrays' runtime component types are
		// ResourceContainer types; the typed overload then runs, and it is empty.
		machinesChanged((ResourceContainerGroup) group, (ResourceContainer[]) inserted, (ResourceContainer[]) removed, (ResourceContainer[]) updated, changes);
	}

	@Override
	public void groupsChanged(TreeGroup group, TreeGroup[] groups, int[] indices) {
		// Casts and forwards to the typed overload, which does nothing.
		groupsChanged((ResourceContainerGroup) group, (ResourceContainerGroup[]) groups, indices);
	}

	@Override
	public void groupsAdded(TreeGroup group, TreeGroup[] groups, int[] indices) {
		groupsAdded((ResourceContainerGroup) group, (ResourceContainerGroup[]) groups, indices);
	}

	@Override
	public void groupsRemoved(TreeGroup group, TreeGroup[] groups, int[] indices) {
		groupsRemoved((ResourceContainerGroup) group, (ResourceContainerGroup[]) groups, indices);
	}
}
