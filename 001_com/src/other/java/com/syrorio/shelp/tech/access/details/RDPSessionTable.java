/*
 * Lists a machine's remote desktop sessions in a four-column table and lets the technician connect
 * to one through a button drawn in the last column. setSessions swaps in the machine and its
 * sessions, and the SimpleList-backed model feeds the rows to the table. RDPSessionRenderer draws
 * every cell. ConnectListener tracks the row under the mouse, passes it to the renderer for the
 * hover image, and turns a release inside the button area into a connect call or the connection
 * menu from AccessPanelListener.
 */
package com.syrorio.shelp.tech.access.details;

import com.syrorio.shelp.proxy.types.Machine;
import com.syrorio.shelp.tech.access.AccessPanelListener;
import com.syrorio.shelp.tech.access.model.machine.MachineTreeModel;

import java.awt.Color;
import java.awt.GridLayout;
import java.awt.Rectangle;
import java.awt.event.MouseEvent;
import java.awt.event.MouseListener;
import java.awt.event.MouseMotionListener;
import java.util.Arrays;

import javax.swing.JComponent;
import javax.swing.JPanel;
import javax.swing.JPopupMenu;

import dortanix.jwutils.JWWindowsOS;

import utils.ostools.osx.OSMac;
import utils.swing.components.SHJTable;
import utils.swing.customlaf.SHStyle;
import utils.swing.simplelist.SimpleList;
import utils.swing.simplelist.jtable.IdentityTypedSupplier;
import utils.swing.simplelist.jtable.SimpleTableModel;
import utils.swing.simplelist.jtable.TableStructure;
import utils.swing.simplelist.jtable.TypedSupplier;

public class RDPSessionTable {
	
	private JPanel rootComponent;
	
	
    private SimpleList<JWWindowsOS.RDPSessionInfo> sessionList=new SimpleList<>();
    private SimpleTableModel model;
    private SHJTable table;
    private AccessPanelListener accessPanelListener;
    private RDPSessionRenderer rdpSessionRenderer;
    
    private Machine machine;
    
	public RDPSessionTable(MachineTreeModel modelTree,AccessPanelListener accessPanelListener){
		this.accessPanelListener=accessPanelListener;
		initUI();
	}

	public JComponent getRootComponent() {
		return rootComponent;
	}
	
	public void setSessions(Machine machine,JWWindowsOS.RDPSessionInfo[] sessions) {
		this.machine=machine;
		sessionList.setListContents(sessions);
	}

	private void initUI() {
		ConnectListener listener=new ConnectListener();
		// Columns 0 to 2 show the username, station name and state text. Column 3 passes the whole
		// RDPSessionInfo through, so the renderer can decide whether to draw the connect button.
		TableStructure<JWWindowsOS.RDPSessionInfo> ts=new TableStructure<>(Arrays.asList(new TypedSupplier[]{
				new TypedSupplier<>(JWWindowsOS.RDPSessionInfo::getUsername, String.class),
				new TypedSupplier<>(JWWindowsOS.RDPSessionInfo::getWinStationName, String.class),
				new TypedSupplier<>(JWWindowsOS.RDPSessionInfo::getStateAsString, String.class),
				new IdentityTypedSupplier<>(JWWindowsOS.RDPSessionInfo.class)
				}), null);
        model=new SimpleTableModel(sessionList, ts);
        table = new SHJTable(model) {
            @Override
            public void setBackground(Color c) {
                super.setBackground(c);
            }
        };
        table.addMouseMotionListener(listener);
        table.addMouseListener(listener);
        table.setRowHeight(SHStyle.ROW_HEIGHT_CONDENSE);
        rdpSessionRenderer=new RDPSessionRenderer();
        table.setDefaultRenderer(Object.class, rdpSessionRenderer);
		table.setDefaultRenderer(Long.class, rdpSessionRenderer);

        // Equal minimum and maximum widths fix the button column at the renderer's icon width plus
        // 2, with -1 for the other three columns.
        ts.setScaledMinWidths(rdpSessionRenderer.getFixedColumnSizes());
        ts.setScaledMaxWidths(rdpSessionRenderer.getFixedColumnSizes());

        ts.initTableDimensions(table);
        
        // The panel forwards any background change to the table so both stay the same colour.
        rootComponent=new JPanel(new GridLayout(1, 1)) {
	        @Override
	        public void setBackground(Color c) {
	            super.setBackground(c);
	            table.setBackground(c);
	        }
		};
		
		rootComponent.add(table);
	}
	
	class ConnectListener implements MouseListener,MouseMotionListener{
		/**
		 * Row under the mouse, or -1 when there is none; the renderer receives it through
		 * setHoverRow.
		 */
		int hoverRow=-1;


	    @Override public void mouseDragged(MouseEvent e) { }
	    @Override public void mouseClicked(MouseEvent e) { }
	    @Override public void mousePressed(MouseEvent e) { }
	    @Override public void mouseReleased(MouseEvent e) {
	    	int row=table.rowAtPoint(e.getPoint());
	    	// Acts only when the release happens on the row the mouse last moved over.
	    	if(row==hoverRow) {
		    	Rectangle rect = table.getCellRect(row, 3, false);
		    	if(!rect.contains(e.getPoint()))return;
		        // On a Retina display the button image is twice its on-screen size, so its width
		        // is halved; for example, a 160-pixel image covers 80 pixels of the cell.
		        int buttonWidth=rdpSessionRenderer.getButtonSize().width;
		        if(OSMac.isOSXRetina()) {
		        	buttonWidth=buttonWidth/2;
		        }
		        if(e.getX() < rect.x+buttonWidth) {
			        JWWindowsOS.RDPSessionInfo rdpSessionInfo = sessionList.get(row);
			        // The renderer draws a button only for sessions in state 1, so a click on any
			        // other row is ignored.
			        if(rdpSessionInfo==null || rdpSessionInfo.state!=1) {
			        	return;
			        }
			        // Left part of the button connects, the drop-down part opens the connection menu
		        	if(e.getX() < rect.x+buttonWidth-rdpSessionRenderer.getDropDownButtonWidth()) {
			        	// With rect.x at 300, a button width of 100 and a drop-down width of 20, x
			        	// from 300 to 379 connects and x from 380 to 399 opens the menu; the
			        	// session ID is passed as a string.
			        	accessPanelListener.connectToMachine(machine, rdpSessionInfo.sessionID+"");
		        	} else {
		        		JPopupMenu menu=accessPanelListener.getMachineConnectionMenu(machine, rdpSessionInfo.sessionID+"");
		        		menu.show(table, e.getX(), e.getY());
		        	}
		        }
	    	}
	    }
	    @Override public void mouseEntered(MouseEvent e) { }
	    @Override public void mouseExited(MouseEvent e) {
	    	// The old row is kept so its button cell can be repainted without the hover image.
	    	int plasRow=hoverRow;
	    	this.hoverRow=-1;
	    	repaintRows(hoverRow,plasRow);
	    }

		@Override
		public void mouseMoved(MouseEvent e) {
			try {
				if(e.getSource()!=table)return;
				int plasRow=hoverRow;
				hoverRow=table.rowAtPoint(e.getPoint());
				// Repaints only when the row changes; rowAtPoint returns -1 past the last row,
				// which clears the hover.
				if(hoverRow!=plasRow)repaintRows(hoverRow,plasRow);
			} catch (Throwable t) {
				t.printStackTrace();
			}
		}

		/**
		 * Only the button cells of the new and old hover rows are repainted, since column 3 is the
		 * only column the hover changes.
		 */
		private void repaintRows(int hoverRow, int plasRow) {
			rdpSessionRenderer.setHoverRow(hoverRow);
			if (hoverRow!=-1) table.repaint(table.getCellRect(hoverRow,       3,false));
			if (plasRow!=-1) table.repaint(table.getCellRect(plasRow,3,false));
		}
	} 
	
}
