/*
 * Draws the column-heading strip above the machine table and shows which column is sorted and in
 * which direction. Painting first pushes the strip's current width into MachineTableColumns and
 * then hands itself to MachineTableColumns.callPaintMethods, which calls back into the paint
 * methods here. Each heading is placed by adding a column offset from MachineTableColumns to the
 * width it is given, and is clipped to that column's width. Headings are drawn either left-aligned
 * or centred. The sorted column also gets a sort arrow, and drawing the arrow wins over drawing
 * the text when space runs out. Resizing updates the shared column width and repaints, and
 * setSortingSelection changes the arrow state and repaints.
 */
package com.syrorio.shelp.tech.access.contents.table;

import com.syrorio.shelp.common.Language;
import com.syrorio.shelp.tech.access.AccessStyle;

import java.awt.Color;
import java.awt.Dimension;
import java.awt.FontMetrics;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.RenderingHints;
import java.awt.Shape;
import java.awt.event.ComponentEvent;
import java.awt.event.ComponentListener;

import javax.swing.Icon;
import javax.swing.JPanel;

import sun.swing.DefaultLookup;

import utils.swing.customlaf.SHBorderFactory;
import utils.swing.customlaf.QuaneVikLookAndFeel;

public class MachineTableHeader extends JPanel implements ComponentListener, MachineTableColumns.MachineColumnPainter {

    /**
     * Looked up once from the Table look-and-feel keys. Only descendingIcon's width is read here,
     * to size the arrow slot for both directions.
     */
    private final Icon ascendingIcon, descendingIcon;
    /**
     * The default of -1 matches no heading, so no arrow is drawn until setSortingSelection is
     * called.
     */
    private int sortColumn = -1; //0 = Name 1 = alerts 2 = status 3 = OS 4 = USERNAME 5 = HOSTNAME 6 = LAN IP 7 = WAN IP
    /**
     * Read by drawArrow at paint time to pick the up or down icon.
     */
    private boolean sortAscending;
    
    public MachineTableHeader()
    {
        setBorder( SHBorderFactory.createMatteBorder( 0, 0, 1, 0, AccessStyle.GROUP_TITLE_BORDER_TOP ) );
        addComponentListener( this );
        // Icons come from the current look-and-feel's Table sort icons, so they match the arrows a
        // standard JTable header would show.
        ascendingIcon = DefaultLookup.getIcon( this, ui, "Table.ascendingSortIcon");
        descendingIcon = DefaultLookup.getIcon( this, ui, "Table.descendingSortIcon");
    }
    
    @Override
    public Dimension getPreferredSize()
    {
        Dimension size = super.getPreferredSize();
        // The height is fixed at 20 pixels scaled for the display. The width still comes from the
        // layout.
        size.height = QuaneVikLookAndFeel.scale( 20 );
        return size;
    }

    @Override
    public void paintComponent( Graphics g)
    {
        // This must run before any column position is read. Otherwise the callbacks below would
        // place headings using a stale width, for example after a resize that has not yet fired
        // componentResized.
        MachineTableColumns.setAvailableWidth( getWidth() );
        super.paintComponent( g );
        
        Graphics2D g2d = (Graphics2D)g;
        g2d.setRenderingHint( RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
        g2d.setRenderingHint( RenderingHints.KEY_RENDERING, RenderingHints.VALUE_RENDER_QUALITY);
        
        
        g2d.setFont( AccessStyle.HEADER_TITLE_FONT );
        g2d.setColor( AccessStyle.HEADER_TITLE_COLOR );
        
        int width = super.getWidth();
        int height = super.getHeight();
        // callPaintMethods calls each paintXxx method below with this width and height. The false
        // flag means the header is never drawn in the selected style.
        MachineTableColumns.callPaintMethods( g, width, height, this, false );
    }
    
    /**
     * Centres a heading on centerX inside a clip of the given column width. If the heading is
     * sorted, the text and arrow are centred as one unit. Example: width 60, text 40, arrow slot
     * 19 gives 59, which fits. The text starts at centerX-11 and the arrow at centerX-29. If they
     * do not fit, only the arrow is drawn, centred on centerX.
     */
    private void drawTextCentered( Graphics g, String string, int centerX, int heightTotal, int width, boolean drawArrow )
    {
        Shape s = g.getClip();
        try
        {
            int startX = centerX - width/2;
            // The clip keeps a long heading from spilling into the neighbouring column. The old
            // clip is restored in finally.
            g.setClip( startX, 0, width, heightTotal );
            FontMetrics metrics = g.getFontMetrics( g.getFont() );
            // The baseline sits half the maximum ascent below the middle, which roughly centres
            // capital letters. Example: height 20 and ascent 12 give a baseline of 16.
            int hgt = heightTotal / 2 + metrics.getMaxAscent()/2;
            int adv = metrics.stringWidth( string );
            int xTextPos = centerX - adv/2;
            boolean drawText = true;
            if( drawArrow )
            {
                int arrowWidth = this.descendingIcon.getIconWidth() + QuaneVikLookAndFeel.scale( 3 ); //3 pixels extra for padding
                if( arrowWidth + adv > width )
                {
                    drawText = false;
                    // Zeroing the text width makes the arrow position below equal centerX minus
                    // half the arrow slot, so a lone arrow stays centred.
                    adv = 0;
                }
                else
                {
                    xTextPos = centerX - adv/2 + arrowWidth/2;
                }
                drawArrow( g, centerX - adv/2 - arrowWidth/2 );
            }
            if( drawText )
            {
                g.drawString(string, xTextPos, hgt);
            }
        }
        finally
        {
            g.setClip( s );
        }
    }
    
    /**
     * This is the left-aligned variant of drawTextCentered. When sorted, the arrow is drawn at x
     * and the text is shifted right by the arrow slot. If the arrow and text together exceed the
     * column width, the text is dropped and only the arrow remains.
     */
    private void drawText( Graphics g, String string, int x, int heightTotal, int width, boolean drawArrow )
    {
        Shape s = g.getClip();
        try
        {
            g.setClip( x, 0, width, heightTotal );
            FontMetrics metrics = g.getFontMetrics( g.getFont() );
            int hgt = heightTotal / 2 + metrics.getMaxAscent()/2;
            int adv = metrics.stringWidth( string );
            int xTextPos = x;
            boolean drawText = true;
            if( drawArrow )
            {
                int arrowWidth = this.descendingIcon.getIconWidth() + QuaneVikLookAndFeel.scale( 3 ); //3 pixels extra for padding
                if( arrowWidth + adv > width )
                {
                    drawText = false;
                }
                else
                {
                    xTextPos += arrowWidth;
                }
                drawArrow( g, x );
            }
            if( drawText )
            {
                g.drawString(string, xTextPos, hgt);
            }
        }
        finally
        {
            g.setClip( s );
        }
    }
    
    @Override
    public void componentResized( ComponentEvent e )
    {
        // This keeps the shared column widths in step with the header even before the next paint,
        // since the table rows read the same values.
        MachineTableColumns.setAvailableWidth( getWidth() );
        repaint();
    }
    @Override
    public void componentMoved( ComponentEvent e ){}
    @Override
    public void componentShown( ComponentEvent e ){}
    @Override
    public void componentHidden( ComponentEvent e ){}

    @Override
    public void paintIP( Graphics g, int width, int height )
    {
        // The left edge is found from the column's centre offset minus half its width. The heading
        // is then drawn left-aligned from that edge.
        drawText( g, Language.get( "IP" ), width + MachineTableColumns.ipCenter - MachineTableColumns.IP_WIDTH/2, height,
                MachineTableColumns.IP_WIDTH, sortColumn == 6 );
    }

    @Override
    public void paintWANIP( Graphics g, int width, int height )
    {
        drawText( g, Language.get( "WAN" ), width + MachineTableColumns.wanIpCenter - MachineTableColumns.WANIP_WIDTH/2, height,
                MachineTableColumns.WANIP_WIDTH, sortColumn == 7 );
    }

    @Override
    public void paintHostname( Graphics g, int width, int height )
    {

        drawText( g, Language.get( "HOSTNAME" ), width + MachineTableColumns.hostnameCenter - MachineTableColumns.HOSTNAME_WIDTH/2, height,
                MachineTableColumns.HOSTNAME_WIDTH, sortColumn == 5);
    }

    @Override
    public void paintUsername( Graphics g, int width, int height )
    {

        drawText( g, Language.get( "USERNAME" ), width + MachineTableColumns.usernameCenter - MachineTableColumns.USERNAME_WIDTH/2, height,
                MachineTableColumns.USERNAME_WIDTH, sortColumn == 4 );
    }

    @Override
    public void paintGraphs( Graphics g, int width, int height )
    {
        // The memory and CPU headings never show a sort arrow, since no sort index is passed for
        // them.
        drawTextCentered( g, Language.get( "MEMORY_ABBREV" ), width + MachineTableColumns.memCenter, height,
                MachineTableColumns.GRAPH_WIDTHS, false );

        drawTextCentered( g, Language.get( "CPU_ABBREV" ), width + MachineTableColumns.cpuCenter, height,
                MachineTableColumns.GRAPH_WIDTHS, false );
    }

    @Override
    public void paintOS( Graphics g, int width, int height, boolean isSelected )
    {
        drawTextCentered( g, Language.get( "OPERATING_SYSTEM_ABBREV" ), width + MachineTableColumns.osCenter, height,
                MachineTableColumns.OS_WIDTH, sortColumn == 3 );
    }

    @Override
    public void paintStatus( Graphics g, int width, int height )
    {
        drawTextCentered( g, Language.get( "STATUS" ), width + MachineTableColumns.statusCenter, height,
                MachineTableColumns.STATUS_ICON_WIDTH, sortColumn == 2 );
    }

    @Override
    public void paintMachineName( Graphics g, int width, int height )
    {
        // The name heading's clip width is the given width minus the value from
        // getNameColumnWidth. The name heading always starts at x = 0, not at a column offset.
        int col0Width = width - MachineTableColumns.getNameColumnWidth();
        int x = 0;
        // Without a sort arrow, the name is inset by 5 scaled pixels. With an arrow, the arrow
        // starts at the edge and the text follows it.
        if(sortColumn != 0) {
            x = QuaneVikLookAndFeel.scale( 5 );
        }
        drawText( g, Language.get( "MACHINE_NAME" ), x, height, col0Width, sortColumn == 0 );
    }

    private void drawArrow( Graphics g, int x )
    {
        Icon icon;
        if(sortAscending) {
            // The icon is looked up again on each call, so it follows sortAscending at the moment
            // of painting.
            icon = DefaultLookup.getIcon( this, ui, "Table.ascendingSortIcon");
        } else {
            icon = DefaultLookup.getIcon( this, ui, "Table.descendingSortIcon");
        }

        Color c = g.getColor();
        try
        {
            // The arrow is centred vertically in the whole header height, not in the height passed
            // to the paint method.
            icon.paintIcon( this, g, x, getHeight()/2 - icon.getIconHeight()/2 );
        }
        finally
        {
            // The colour is restored because icon painting may change it, and later headings rely
            // on the title colour set in paintComponent.
            g.setColor( c );
        }
    }

    @Override
    public void paintAlert( Graphics g, int width, int height )
    {
        drawTextCentered( g, Language.get( "ALERTS" ), width + MachineTableColumns.alertsCenter, height,
                MachineTableColumns.ALERTS_ICON_WIDTH, sortColumn == 1 );
    }

    /**
     * sortColumn uses the index order given in the field comment. A value outside 0 to 7 simply
     * shows no arrow.
     */
    public void setSortingSelection( int column, boolean ascending ){
        sortColumn = column;
        sortAscending = ascending;
        repaint();
    }
}
