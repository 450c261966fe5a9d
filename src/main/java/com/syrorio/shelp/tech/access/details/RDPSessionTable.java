/*
 * Shows a machine's RDP sessions in a table, one row per RDPSessionInfo: username, station name,
 * state text, and a fourth column where RDPSessionRenderer draws a connect button. setSessions
 * replaces the list contents in one batch and records the machine the sessions belong to.
 * ConnectListener tracks the hovered row so the renderer can highlight that row's button cell.
 * When the mouse is released over the button of a session whose state is 1, the listener either
 * connects through AccessPanelListener or opens that listener's connection menu.
 */
package com.syrorio.shelp.tech.access.details;

import com.syrorio.shelp.proxy.types.Machine;
import com.syrorio.shelp.tech.access.AccessPanelListener;
import com.syrorio.shelp.tech.access.model.machine.MachineTreeModel;

import java.awt.Rectangle;
import java.awt.event.MouseEvent;
import java.awt.event.MouseListener;
import java.awt.event.MouseMotionListener;

import javax.swing.JComponent;
import javax.swing.JPopupMenu;

import dortanix.jwutils.JWWindowsOS;

import utils.ostools.OS;
import utils.swing.components.SHJTable;
import utils.swing.customlaf.QuaneVikLookAndFeel;
import utils.swing.simplelist.SimpleList;
import utils.swing.simplelist.jtable.SimpleTableModel;
import utils.swing.simplelist.jtable.TableStructure;

public class RDPSessionTable {
	/**
	 * Backing list that the table model reads; row indexes in the listener index this list
	 * directly.
	 */
	private SimpleList<JWWindowsOS.RDPSessionInfo> sessionList;
	private SimpleTableModel model;
	private SHJTable table;

	private AccessPanelListener accessPanelListener;
	private RDPSessionRenderer rdpSessionRenderer;
	/**
	 * Machine the current sessions belong to; it is passed to the connect and menu calls.
	 */
	private Machine machine;

	public RDPSessionTable(MachineTreeModel model, AccessPanelListener accessPanelListener) {
		sessionList = new SimpleList<>();
		
		this.accessPanelListener = accessPanelListener;
		
		initUI();
		
	}


	public JComponent getRootComponent() {
		return table;
	}

	/**
	 * 
	 * @param sessions Sets my list of RDP sessions
	 */
	public void setSessions(Machine machine, JWWindowsOS.RDPSessionInfo[] sessions) {
		// Set first so button clicks after the update act on the new machine. A null array leaves
		// an empty table.
		this.machine = machine;
		sessionList.startBatch();
		// endBatch sits in finally so the batch is closed even if clearing or adding throws.
		try {
			sessionList.clear();
			
			if (sessions != null) {
				for (JWWindowsOS.RDPSessionInfo info : sessions) {
					sessionList.add(info);
				}
			}
		} finally {
			sessionList.endBatch();
		}
	}

	private void initUI() {
		ConnectListener listener = new ConnectListener();
		
		// Three value columns and a fourth with no property, which the renderer fills with the
		// button; all four headers are empty.
		TableStructure ts = TableStructure.createTableStructure(
				JWWindowsOS.RDPSessionInfo.class, new String[]{"username", "winStationName",  "getStateAsString", ""},  new String[]{"", "", "", ""});
		model = new SimpleTableModel(sessionList, ts);
		table = new SHJTable(model);
		table.addMouseMotionListener(listener);
		table.addMouseListener(listener);
		table.setRowHeight(QuaneVikLookAndFeel.scale(26));
		
		rdpSessionRenderer = new RDPSessionRenderer();
		// One renderer draws every cell type, so it alone controls the hover highlight.
		table.setDefaultRenderer(Object.class, rdpSessionRenderer);
		table.setDefaultRenderer(Long.class, rdpSessionRenderer);
		
		// The same widths go in as minimum and maximum, so the fixed columns cannot be resized.
		ts.setMinWidths(rdpSessionRenderer.getFixedColumnSizes());
		ts.setMaxWidths(rdpSessionRenderer.getFixedColumnSizes());
		ts.initTableDimensions(table);

	}
	
	class ConnectListener implements MouseMotionListener, MouseListener {
		/**
		 * Hovered row index, or -1 when the pointer is over no row.
		 */
		int hoverRow = -1;
		
		@Override
		public void mouseDragged(MouseEvent e) {			
		}
		
		@Override
		public void mouseMoved(MouseEvent e) {
			try {
				if (e.getSource() != table) {
					return;
				}

				int previousRow = hoverRow;
				// rowAtPoint gives -1 below the last row, which clears the highlight.
				hoverRow = table.rowAtPoint(e.getPoint());
				if (hoverRow != previousRow) {
					// Repaints only when the hovered row changes, not on every mouse move.
					repaintRows(hoverRow, previousRow);
				}

			} catch (Throwable t) {
				t.printStackTrace();
			}
		}

		/**
		 * Only the button cells (column 3) of the new and old rows are repainted; -1 means there
		 * is no row to repaint.
		 */
		private void repaintRows(int hoverRow, int previousRow) {
			rdpSessionRenderer.setHoverRow(hoverRow);
			
			if (hoverRow != -1)
				table.repaint(table.getCellRect(hoverRow, 3, false));
			if (previousRow != -1)
				table.repaint(table.getCellRect(previousRow, 3, false));
			
		}
		
		@Override
		public void mouseClicked(MouseEvent e) {
		}
		
		@Override
		public void mousePressed(MouseEvent e) {
		}
		
		@Override
		public void mouseReleased(MouseEvent e) {
			int row = table.rowAtPoint(e.getPoint()); 
			// A release counts only on the hovered row, inside column 3, and left of the button's
			// right edge.
			if (row == hoverRow) {
				Rectangle rect = table.getCellRect(row, 3, false);
				if (!rect.contains(e.getPoint())) {
					return;
				}
				// Depending on the platform, the rect is automatically twice as big as normal
				// This is not the case on Windows.
				int buttonWidth = rdpSessionRenderer.getButtonSize().width;

				if (OS.isOSXRetina()) {
					buttonWidth /= 2;
				}

				if (e.getX() < rect.x + buttonWidth) {
					JWWindowsOS.RDPSessionInfo rdpSessionInfo = sessionList.get(row);

					// Only sessions with state 1 respond.
					if (rdpSessionInfo != null && rdpSessionInfo.state == 1) {
						// The user wants to connect to this particular machine
						// aka the main button
						
						if (e.getX() < rect.x + buttonWidth - rdpSessionRenderer.getDropDownButtonWidth()) {
							// The left part of the button, before the drop-down area, connects
							// directly, passing the session ID as text.
							accessPanelListener.connectToMachine(machine, "" + rdpSessionInfo.sessionID);
						} else {
							// The user wants to connect to this particular machine
							// aka the dropdown button
							JPopupMenu menu = accessPanelListener.getMachineConnectionMenu(machine, "" + rdpSessionInfo.sessionID);
							// The drop-down area opens the listener's menu at the release point.
							menu.show(table, e.getX(), e.getY());
						}
					}
				}
			}
		}
		
		@Override
		public void mouseEntered(MouseEvent e) {
		}
		
		@Override
		public void mouseExited(MouseEvent e) {
			// Leaving the table clears the hover and repaints the row that had it.
			int previousRow = hoverRow;
			hoverRow = -1;
			repaintRows(hoverRow, previousRow);
		}
	}

}
