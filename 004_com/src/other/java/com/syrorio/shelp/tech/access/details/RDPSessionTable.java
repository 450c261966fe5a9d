/*
 * Shows a machine's RDP sessions in a table and turns clicks on a per-row button into connection
 * requests. setSessions replaces the rows in sessionList, which backs the SimpleTableModel, and
 * records which machine those sessions belong to. ConnectListener tracks the row under the mouse
 * and passes it to RDPSessionRenderer so that row's button cell can be drawn differently. On
 * release, it checks whether the click fell on the main part or the drop-down part of that button.
 * Both actions go out through the AccessPanelListener with the stored machine and the session ID
 * as a string.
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

public class RDPSessionTable
{
    /**
     * Backing list for the table model; SimpleTableModel is given this same object, so changing it
     * updates the table.
     */
    private SimpleList<JWWindowsOS.RDPSessionInfo> sessionList=new SimpleList<JWWindowsOS.RDPSessionInfo>();
    private SimpleTableModel model;
    private SHJTable table;
    private AccessPanelListener accessPanelListener;
    private RDPSessionRenderer rdpSessionRenderer;
    /**
     * Machine from the last setSessions call, passed with every connect or menu request.
     */
    private Machine machine;

    public RDPSessionTable(MachineTreeModel model,AccessPanelListener accessPanelListener)
    {
        this.accessPanelListener=accessPanelListener;
        initUI();
    }

    public JComponent getRootComponent()
    {
        return table;
    }
    
    public void setSessions(Machine machine, JWWindowsOS.RDPSessionInfo[] sessions)
    {
        this.machine=machine;
        // The batch wraps the clear and all the adds so the list can report them as one change,
        // and the finally block ends the batch even if an add throws. A null array leaves the
        // table empty.
        sessionList.startBatch();
        sessionList.clear();
        try
        {
            if(sessions!=null)
            {
                for(JWWindowsOS.RDPSessionInfo info:sessions)
                    sessionList.add(info);
            }
        }
        finally
        {
            sessionList.endBatch();
        }
    }

    private void initUI()
    {
        ConnectListener listener=new ConnectListener();
        // Four columns: three read from RDPSessionInfo members and a fourth with no property at
        // index 3, which the mouse handling treats as the button cell. All headers are empty
        // strings.
        TableStructure ts=TableStructure.createTableStructure(
                JWWindowsOS.RDPSessionInfo.class,
                new String[]{
                            "username",
                            "winStationName",
                            "getStateAsString",
                            ""},
                new String[]{"","","",""});
        model=new SimpleTableModel(sessionList,ts);
        table=new SHJTable(model);
        table.addMouseMotionListener(listener);
        table.addMouseListener(listener);
        table.setRowHeight(QuaneVikLookAndFeel.scale(26));
        rdpSessionRenderer=new RDPSessionRenderer();
        table.setDefaultRenderer(Object.class,rdpSessionRenderer);
        table.setDefaultRenderer(Long.class,rdpSessionRenderer);
        // Giving the renderer's fixed sizes as both minimum and maximum pins each column to one
        // width.
        ts.setMinWidths(rdpSessionRenderer.getFixedColumnSizes());
        ts.setMaxWidths(rdpSessionRenderer.getFixedColumnSizes());
        ts.initTableDimensions(table);
    }

    class ConnectListener implements MouseMotionListener,MouseListener
    {
        /**
         * Row under the pointer, or -1 when none; shared by the motion, release and exit handlers.
         */
        int hoverRow=-1;

        public void mouseDragged(MouseEvent e)
        {

        }

        public void mouseMoved(MouseEvent e)
        {
            try
            {
                if(e.getSource()!=table) return;
                int previousRow=hoverRow;
                // rowAtPoint gives -1 below the last row, which then counts as no hover.
                hoverRow=table.rowAtPoint(e.getPoint());
                if(hoverRow!=previousRow)
                {
                    repaintRows(hoverRow,previousRow);
                }
            }
            catch (Throwable t)
            {
                t.printStackTrace();
            }
        }

        /**
         * Only the column-3 cells of the new and old hover rows are repainted, because that is the
         * cell whose drawing depends on the renderer's hover row.
         */
        private void repaintRows(int hoverRow,int previousRow)
        {
            rdpSessionRenderer.setHoverRow(hoverRow);
            if(hoverRow!=-1)
                table.repaint(table.getCellRect(hoverRow, 3, false));
            if(previousRow!=-1)
                table.repaint(table.getCellRect(previousRow, 3, false));
        }

        public void mouseClicked(MouseEvent e)
        {
        }

        public void mousePressed(MouseEvent e)
        {
        }

        public void mouseReleased(MouseEvent e)
        {
            int row=table.rowAtPoint(e.getPoint());
            // Acts only when the release lands on the currently hovered row and inside its
            // column-3 cell.
            if(row==hoverRow)
            {
                Rectangle rect=table.getCellRect(row, 3, false);
                if(!rect.contains(e.getPoint())) return;
                int buttonWidth=rdpSessionRenderer.getButtonSize().width;
                // On an OS X Retina display, the renderer's button width is halved before it is
                // compared with event coordinates.
                if(OS.isOSXRetina()) buttonWidth/=2;
                if(e.getX()<rect.x+buttonWidth)
                {
                    JWWindowsOS.RDPSessionInfo rdpSessionInfo= (JWWindowsOS.RDPSessionInfo) sessionList.get(row);
                    if(rdpSessionInfo==null) return;
                    // only active sessions can be connected to
                    if(rdpSessionInfo.state!=1) return;
                    // The right-most getDropDownButtonWidth pixels of the button open the menu and
                    // the rest connects. Example: with a button 100 wide, a drop-down 20 wide and
                    // the cell at x=300, a release at x=350 connects, at x=390 shows the menu, and
                    // at x=410 does nothing.
                    if(e.getX()<rect.x+buttonWidth-rdpSessionRenderer.getDropDownButtonWidth())
                    {
                        accessPanelListener.connectToMachine(machine,rdpSessionInfo.sessionID+"");
                    }
                    else
                    {
                        JPopupMenu menu=accessPanelListener.getMachineConnectionMenu(machine,rdpSessionInfo.sessionID+"");
                        menu.show(table,e.getX(),e.getY());
                    }
                }
            }
        }

        public void mouseEntered(MouseEvent e)
        {

        }

        /**
         * Leaving the table clears the hover, so the last hovered button is redrawn in its normal
         * state.
         */
        public void mouseExited(MouseEvent e)
        {
            int previousRow=hoverRow;
            hoverRow=-1;
            repaintRows(hoverRow,previousRow);
        }
    }
}
