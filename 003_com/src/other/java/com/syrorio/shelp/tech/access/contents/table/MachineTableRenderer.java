/*
 * Renders one machine row of the access table as a single cell. The machine name and icon come
 * from the inherited label painting, and every other column is painted by hand.
 * getTableCellRendererComponent stores the row's machine, its info and its selection state in
 * fields. paint then draws the label into the left part only, fills the rest, and calls
 * MachineTableColumns.callPaintMethods, which calls back into the paintXxx methods here. Those
 * methods read the stored fields. Because one renderer instance is reused for every row, the
 * fields always describe the row most recently prepared. That is why JTable's call order of
 * get-component-then-paint must be kept.
 */
package com.syrorio.shelp.tech.access.contents.table;

import com.syrorio.CentralDebugging;
import com.syrorio.shelp.images.Icons;
import com.syrorio.shelp.proxy.types.Machine;
import com.syrorio.shelp.proxy.types.MachineInfo;
import com.syrorio.shelp.tech.access.AccessStyle;
import com.syrorio.shelp.tech.access.MachineUIMetadata;
import com.syrorio.shelp.tech.access.contents.ui.StatusIcon;
import com.syrorio.shelp.tech.customer.OSIconLoader;

import java.awt.Color;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.FontMetrics;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.Rectangle;
import java.awt.RenderingHints;
import java.awt.Shape;

import javax.swing.Icon;
import javax.swing.JTable;
import javax.swing.UIManager;

import utils.swing.MiniStatGraph;
import utils.swing.components.AlertGradientTableCellRenderer;
import utils.swing.images.ImageLoader;

@SuppressWarnings("serial")
public class MachineTableRenderer extends AlertGradientTableCellRenderer implements MachineTableColumns.MachineColumnPainter
{
    
    /**
     * These are set per row in getTableCellRendererComponent and read by the paint callbacks. They
     * are null when the row value is null.
     */
    private Machine machine;
    private boolean isSelected = false;
    private MachineInfo info;
    /**
     * Each graph is scaled to a maximum of 100.0, so memory and CPU values are expected on a 0–100
     * scale. The same two graph objects are reused for every row.
     */
    private MiniStatGraph cpu = new MiniStatGraph( AccessStyle.MINISTAT_BG, MiniStatGraph.GREEN, 100.0 ),
            mem = new MiniStatGraph( AccessStyle.MINISTAT_BG, MiniStatGraph.BLUE, 100.0 );
    private TableGroupPanel tableGroupPanel;
    /**
     * Only read in getTableCellRendererComponent. When false, the label's icon is left as the
     * superclass set it.
     */
    private boolean showMachineIcons = true;
    
    public MachineTableRenderer( TableGroupPanel tableGroupPanel, boolean showMachineIcons )
    {
        setShowMachineIcons( showMachineIcons );
        this.tableGroupPanel = tableGroupPanel;
    }

    public void setShowMachineIcons( boolean showMachineIcons )
    {
        this.showMachineIcons = showMachineIcons;
    }
    
    @Override
    public Component getTableCellRendererComponent( JTable table, Object value, boolean isSelected, boolean hasFocus, int row, int column )
    {
        // The superclass returns the component to configure, which is cast to its own type. The
        // foreground is then reset for each row, so a grey from an unavailable row does not carry
        // over to the next.
        AlertGradientTableCellRenderer label =  (AlertGradientTableCellRenderer)super.getTableCellRendererComponent( table, value, isSelected, hasFocus, row, column );

        if( isSelected )
        {
            label.setForeground( UIManager.getColor( "Table.selectionForeground" ) );
        }
        else
        {
            label.setForeground( UIManager.getColor( "Table.foreground" ) );
        }

        label.setWarningBackground( null, true );
        
        this.isSelected = isSelected;
        
        // The table's value for the row must be a Machine, or this cast throws ClassCastException.
        machine = (Machine)value;
        if( machine == null )
        {
            info = null;
            label.setText( " " );
            label.setIcon( null );
        }
        else
        {
            info = machine.getMachineInfo();
            
            if( machine.getMachineName() != null )
            {
                // The leading space gives the name a one-space gap from the cell edge or icon. A
                // missing name still sets a single space so the label keeps its text height.
                label.setText( " " + machine.getMachineName().getName() );
            }
            else
            {
                label.setText( " " );
            }
            if( !machine.isAvailable() )
            {
                if( !isSelected )
                {
                    label.setForeground( Color.GRAY );
                }
                else
                {
                    // Unavailable rows are greyed out. When selected, a near-white colour is used
                    // instead, so the text stays readable on the selection background.
                    label.setForeground( new Color( 240, 240, 240 ) );
                }
            }
            if( showMachineIcons )
            {
                Object uiMetadata = machine.getUIMetadata();
                if( uiMetadata != null )
                {
                    // The metadata object is assumed to be a MachineUIMetadata. Any other type
                    // throws ClassCastException here.
                    label.setIcon( ((MachineUIMetadata)uiMetadata).getIcon() );
                }
                else
                {
                    label.setIcon( null );
                }
            }
        }
        return label;
    }
    
    @Override
    public Dimension getPreferredSize()
    {
        Dimension dim = super.getPreferredSize();
        // A value of -1 from getColumnsWidth means the column widths are not known yet, so the
        // full default size is kept. Otherwise the label is given only what is left of the cell
        // after the hand-painted columns. Example: a cell 800 wide with 500 of columns gives a
        // label 300 wide.
        if( MachineTableColumns.getColumnsWidth() == -1 )
        {
            return dim;
        }
        dim.width = getWidth() - MachineTableColumns.getColumnsWidth();
        return dim;
    }
    
    @Override
    public void paint( Graphics g )
    {
        Graphics2D g2d = (Graphics2D)g;
        g2d.setRenderingHint( RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
        
        int width = super.getWidth();
        int height = super.getHeight();
        Dimension prefSize = getPreferredSize();
        // The component is shrunk to the label width only while the superclass paints. This stops
        // the name text and icon from running under the other columns. The real size is restored
        // straight after, because the column callbacks need the full width.
        setSize( prefSize.width, height );
        super.paint( g );
        setSize( width, height );
        
        g.setColor( getBackground() );
        // This fills the strip to the right of the label with the row background, so the
        // hand-painted columns sit on the same colour as the name.
        g.fillRect( prefSize.width, 0, width - prefSize.width, height );


        
        g.setColor( getForeground() );
        g.setFont( AccessStyle.MACHINE_TABLE_FONT );
        // The stored selection flag is passed through so paintOS can choose the selected or normal
        // OS tag.
        MachineTableColumns.callPaintMethods( g, width, height, this, isSelected );
        // This tells the groups list that this machine was just rendered.
        tableGroupPanel.getGroupsList().justPainted( machine );

        if(CentralDebugging.SHOW_ACCESS_SUBSCRIPTIONS) {
            System.out.println("[Subscriptions][MachineTableRenderer] Painting machine: " + machine);
        }
    }

    @Override
    public void paintIP( Graphics g, int width, int height )
    {
        if( info != null )
        {
            // Only the LAN address that getMostRelevantLanIP picks is shown. No text is drawn when
            // it returns null.
            String ip = info.getMostRelevantLanIP();
            if( ip != null )
            {
                paintText( g, ip, width, height, MachineTableColumns.ipCenter, MachineTableColumns.IP_WIDTH );
            }
        }
    }

    @Override
    public void paintWANIP( Graphics g, int width, int height )
    {
        if( info != null )
        {
            String ip = info.getWanIP();
            if( ip != null )
            {
                paintText( g, ip, width, height, MachineTableColumns.wanIpCenter, MachineTableColumns.WANIP_WIDTH );
            }
        }
    }

    /**
     * Draws text left-aligned at the column's left edge. The clip is narrowed to the overlap of
     * the column rectangle and the current clip bounds, so it never widens the area the table
     * asked to repaint. Example: a column from 640 to 760 inside clip bounds 0 to 700 leaves a
     * clip from 640 to 700. The baseline is half the height plus the descent plus one, so 20 high
     * with descent 4 gives 15.
     */
    private void paintText( Graphics g, String text, int width, int height, int centerX, int columnWidth )
    {
        if( text == null )
        {
            return;
        }
        FontMetrics fm = g.getFontMetrics();
        int baseTextLine = height / 2 + fm.getDescent() + 1;
        
        Shape currentClip = g.getClip();
        Rectangle bounds = currentClip.getBounds();
        try
        {
            int x = width + centerX - columnWidth / 2;
            int y = 0;
            int w = columnWidth;
            int h = height;
            int x2 = x + w;
            int y2 = y + h;

            int newx = Math.max(x, bounds.x);
            int newy = Math.max(y, bounds.y);
            int newx2 = Math.min(bounds.x + bounds.width, x2);
            int newy2 = Math.min(bounds.y + bounds.height, y2);
            
            g.setClip( new Rectangle( newx, newy, newx2-newx, newy2-newy ) );
            
            g.drawString( text, width + centerX - columnWidth / 2, baseTextLine );
        }
        finally
        {
            // Restoring the clip matters because later column callbacks draw with the same
            // Graphics object.
            g.setClip( currentClip );
        }
    }
    @Override
    public void paintHostname( Graphics g, int width, int height )
    {
        if( info != null )
        {
            String hostname = info.getHostname();
            // A null hostname is accepted, since paintText returns early on null. The same applies
            // to the user name below.
            paintText( g, hostname, width, height, MachineTableColumns.hostnameCenter, MachineTableColumns.HOSTNAME_WIDTH );
        }
    }

    @Override
    public void paintUsername( Graphics g, int width, int height )
    {
        if( info != null )
        {
            String user = info.getConsoleUser();
            paintText( g, user, width, height, MachineTableColumns.usernameCenter, MachineTableColumns.USERNAME_WIDTH );
        }
    }

    @Override
    public void paintGraphs( Graphics g, int width, int height )
    {
        // Graphs are shown only for available machines that allow monitoring and are monitored. A
        // machine that supports monitoring but does not allow it gets an access-denied icon
        // instead. In every other case the graph area stays blank.
        if( info != null && machine != null && machine.isAvailable() )
        {
            if( machine.allowMonitoring() )
            {
                if( machine.isMonitored() )
                {
                    // A padding of 2 above and below makes each graph height - 4 tall. Both graphs
                    // share the GRAPH_WIDTHS width, centred on their own column offsets.
                    int padding = 2;
                    int graphHeight = height - 2*padding;
                    mem.paint( g, info.getMem(), width + MachineTableColumns.memCenter - MachineTableColumns.GRAPH_WIDTHS / 2, padding,
                            MachineTableColumns.GRAPH_WIDTHS, graphHeight, true );

                    cpu.paint( g, info.getCpu(), width + MachineTableColumns.cpuCenter - MachineTableColumns.GRAPH_WIDTHS / 2, padding,
                            MachineTableColumns.GRAPH_WIDTHS, graphHeight, true );
                }
            }
            else if( machine.supportsMonitoring() )
            {
                Icon deniedIcon = ImageLoader.getImageIcon("images/svg/general/accessdenied.svg,16");
                deniedIcon.paintIcon(null, g,
                        width + MachineTableColumns.memCenter - MachineTableColumns.GRAPH_WIDTHS/2 - deniedIcon.getIconWidth()/2,
                        (height - deniedIcon.getIconHeight())/2 );
            }
        }
    }

    @Override
    public void paintOS( Graphics g, int width, int height, boolean isSelected )
    {
        Icon osIcon;
        if( machine != null )
        {
            // This uses the isSelected parameter from callPaintMethods, which paint sets from the
            // stored field, to pick a selected or normal OS tag.
            osIcon = OSIconLoader.getOSTag( machine, isSelected );
        }
        else
        {
            osIcon = null;
        }
        if( osIcon != null )
        {
            osIcon.paintIcon( null, g, width + MachineTableColumns.osCenter - osIcon.getIconWidth()/2, (height - osIcon.getIconHeight())/2 );
        }
    }

    @Override
    public void paintStatus( Graphics g, int width, int height )
    {
        if( machine != null )
        {
            // StatusIcon is given the centre point of the status column: the column offset for x
            // and half the row height for y.
            StatusIcon.renderStatus( g, machine, width + MachineTableColumns.statusCenter, height/2  );
        }
    }

    /**
     * Left empty on purpose, because the name and its icon are already drawn by the inherited
     * label painting in paint.
     */
    @Override
    public void paintMachineName( Graphics g, int width, int height )
    {
    
    }

    @Override
    public void paintAlert( Graphics g, int width, int height )
    {
        // The alert icon appears only when the machine has at least one triggered alert ID. The
        // availability check then picks which of the two alert icons to show.
        if( machine != null && machine.getMachineInfo() != null && machine.getMachineInfo().getTriggeredAlertIDs().size() > 0 )
        {
            Icon icon;
            if( machine.isAvailable() )
            {
                icon = ImageLoader.getImageIcon( Icons.ALERT_STATUS_TAB_BAD );
            }
            else
            {
                icon = ImageLoader.getImageIcon( Icons.ALERT_STATUS_TAB_SH );
            }
            icon.paintIcon( this, g, width + MachineTableColumns.alertsCenter - icon.getIconWidth()/2, (height - icon.getIconHeight())/2 );
        }
    }

}
