package com.syrorio.shelp.tech.access.details;

import com.syrorio.shelp.proxy.types.LocatedAlert;
import com.syrorio.shelp.proxy.types.Machine;
import com.syrorio.shelp.proxy.types.ResourceContainer;
import com.syrorio.shelp.tech.access.AccessPanelListener;
import com.syrorio.shelp.tech.alerts.alerts.model.AlertTreeModel;

import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.util.ArrayList;

import javax.swing.JComponent;

import utils.swing.components.SHJTable;
import utils.swing.customlaf.QuaneVikLookAndFeel;
import utils.swing.simplelist.SimpleList;
import utils.swing.simplelist.jtable.SimpleTableModel;
import utils.swing.simplelist.jtable.TableStructure;

/**
 * The alerts of the selected machine: its triggered alerts, or all alerts set on it once the
 * section is expanded. Column 1 holds a button that shows the alert in the alerts tab.
 */
public class MachineAlertsTable {
	private SimpleList<LocatedAlert> alertList = new SimpleList<>();
	private SHJTable table;
	private MachineAlertsRenderer renderer;

	private AlertTreeModel alertModel;
	private AccessPanelListener accessPanelListener;

	public MachineAlertsTable(AlertTreeModel alertModel, AccessPanelListener accessPanelListener) {
		this.alertModel = alertModel;
		this.accessPanelListener = accessPanelListener;
		initUI();
	}

	public JComponent getRootComponent() {
		return table;
	}

	/**
	 * Shows the alerts the machine reports as triggered. IDs unknown to the alert model are
	 * skipped.
	 */
	public void setTriggeredAlerts(Machine machine) {
		ArrayList<LocatedAlert> alerts = new ArrayList<>();
		if (machine.getMachineInfo() != null) {
			for (String id : machine.getMachineInfo().getTriggeredAlertIDs()) {
				ResourceContainer alert = alertModel.getElementWithID(id);
				if (alert instanceof LocatedAlert)
					alerts.add((LocatedAlert) alert);
			}
		}
		setAllAlerts(alerts);
	}

	public void setAllAlerts(ArrayList<LocatedAlert> alerts) {
		alertList.startBatch();
		try {
			alertList.clear();
			alertList.addAll(alerts);
		} finally {
			alertList.endBatch();
		}
	}

	private void initUI() {
		TableStructure ts = TableStructure.createTableStructure(LocatedAlert.class, new String[] { "", "" }, new String[] { "", "" });
		SimpleTableModel model = new SimpleTableModel(alertList, ts);
		table = new SHJTable(model);
		table.setRowHeight(QuaneVikLookAndFeel.scale(26));

		renderer = new MachineAlertsRenderer();
		table.setDefaultRenderer(Object.class, renderer);
		ts.setMinWidths(renderer.getFixedColumnSizes());
		ts.setMaxWidths(renderer.getFixedColumnSizes());
		ts.initTableDimensions(table);

		ViewAlertListener listener = new ViewAlertListener();
		table.addMouseListener(listener);
		table.addMouseMotionListener(listener);
	}

	/**
	 * Tracks the hovered row for the button column; a click on the button shows the alert.
	 */
	class ViewAlertListener extends MouseAdapter {
		private int hoverRow = -1;

		@Override
		public void mouseMoved(MouseEvent e) {
			int previousRow = hoverRow;
			hoverRow = table.rowAtPoint(e.getPoint());
			if (hoverRow != previousRow)
				repaintRows(previousRow);
		}

		@Override
		public void mouseExited(MouseEvent e) {
			int previousRow = hoverRow;
			hoverRow = -1;
			repaintRows(previousRow);
		}

		private void repaintRows(int previousRow) {
			renderer.setHoverRow(hoverRow);
			if (hoverRow != -1)
				table.repaint(table.getCellRect(hoverRow, 1, false));
			if (previousRow != -1)
				table.repaint(table.getCellRect(previousRow, 1, false));
		}

		@Override
		public void mouseReleased(MouseEvent e) {
			int row = table.rowAtPoint(e.getPoint());
			if (row != -1 && table.columnAtPoint(e.getPoint()) == 1)
				accessPanelListener.showAlertInUI(alertList.get(row));
		}
	}
}
