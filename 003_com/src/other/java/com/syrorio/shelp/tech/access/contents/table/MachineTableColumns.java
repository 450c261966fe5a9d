/*
 * Computes the static layout shared by machine rows: how many metric columns fit beside the
 * machine name, where each one sits, what data each holds and which painter callbacks run. The
 * layout is anchored at the table's right edge. cumulativeColumnWidths gives the total width of
 * the columns right of the name for each column count, and setColumnsToShow turns that count into
 * centre offsets, which are negative distances from the right edge. setAvailableWidth picks the
 * count for a given width, getColumnAtX uses the centres for hit testing, and callPaintMethods
 * asks a MachineColumnPainter to draw each shown column. All of this is static state, so every
 * caller sees one shared layout.
 */
package com.syrorio.shelp.tech.access.contents.table;

import com.syrorio.shelp.proxy.types.Machine;
import com.syrorio.shelp.proxy.types.NetAdapter;
import com.syrorio.shelp.tech.customer.OSIconLoader;
import com.syrorio.shelp.tech.customer.OSTag;

import java.awt.Graphics;

import utils.swing.customlaf.QuaneVikLookAndFeel;

public class MachineTableColumns
{
    /**
     * Callbacks that each draw one column of a machine row into the given Graphics at the given
     * size; callPaintMethods chooses which ones run, and only paintOS is told whether the row is
     * selected.
     */
    public static interface MachineColumnPainter
    {
        public void paintIP(Graphics g, int width, int height);
        public void paintWANIP(Graphics g, int width, int height);
        public void paintHostname(Graphics g, int width, int height);
        public void paintUsername(Graphics g, int width, int height);
        public void paintGraphs(Graphics g, int width, int height);
        public void paintOS(Graphics g, int width, int height, boolean selected);
        public void paintStatus(Graphics g, int width, int height);
        public void paintMachineName(Graphics g, int width, int height);
        public void paintAlert(Graphics g, int width, int height);
    }
    
    /**
     *  Number of columns of data to show. The Table will attempt to show
     *  as much data as possible.
     */
    public static int columnsToShow = 0;

    /** The center location for each column type. */
    public static int memCenter, cpuCenter, osCenter;
    /**
     * Like the centres above, these are offsets from the table's right edge and become negative
     * once set; setColumnsToShow refreshes only those for shown columns.
     */
    public static int usernameCenter, statusCenter, alertsCenter;
    public static int ipCenter, hostnameCenter, wanIpCenter;
    
    /** Padding width we want to add to a column. */
    public static final int PADDING = QuaneVikLookAndFeel.scale(4);
    /** Width of the Memory and CPU graphs. */
    public static final int GRAPH_WIDTHS = QuaneVikLookAndFeel.scale(40);
    
    /**
     * Width of a small OS tag, taken from OSTag rather than scaled here.
     */
    public static final int OS_WIDTH = OSTag.getTagWidth(OSIconLoader.OSIconSize.SMALL, true);
    public static final int USERNAME_WIDTH = QuaneVikLookAndFeel.scale(100);
    public static final int STATUS_ICON_WIDTH = QuaneVikLookAndFeel.scale(30);
    public static final int ALERTS_ICON_WIDTH = QuaneVikLookAndFeel.scale(30);
    public static final int IP_WIDTH = QuaneVikLookAndFeel.scale(100);
    public static final int WANIP_WIDTH = QuaneVikLookAndFeel.scale(100);
    public static final int HOSTNAME_WIDTH = QuaneVikLookAndFeel.scale(150);
    
    /**
     * Entry k holds the total width, padding included, of all columns right of the machine name
     * when k+1 columns are shown, so entry 0 is 0 and each entry adds one column's padding and
     * width. With PADDING 4 and both icon widths 30, entries 0 to 2 would be 0, 30 and 64.
     */
    public static int[] cumulativeColumnWidths = new int[9];
    static {
    	// i is the slot being written and j the slot before it, so each entry extends the previous
    	// total.
    	int i = 0, j = 0;
    	cumulativeColumnWidths[i++] = 0; // (i) Machine name
        cumulativeColumnWidths[i++] = cumulativeColumnWidths[j++] + ALERTS_ICON_WIDTH; // (ii) Alerts
        cumulativeColumnWidths[i++] = cumulativeColumnWidths[j++] + PADDING + STATUS_ICON_WIDTH; // (iii) Status
        cumulativeColumnWidths[i++] = cumulativeColumnWidths[j++] + PADDING + OS_WIDTH; // (iv) OS
        // Both graphs share one entry, so CPU and memory are always shown together, and
        // callPaintMethods draws them with the single paintGraphs call.
        cumulativeColumnWidths[i++] = cumulativeColumnWidths[j++] + PADDING*2 + GRAPH_WIDTHS * 2; // (v, vi) CPU & Memory
        cumulativeColumnWidths[i++] = cumulativeColumnWidths[j++] + PADDING + USERNAME_WIDTH; // (vii) Username
        cumulativeColumnWidths[i++] = cumulativeColumnWidths[j++] + PADDING + HOSTNAME_WIDTH; // (viii) Hostname
        cumulativeColumnWidths[i++] = cumulativeColumnWidths[j++] + PADDING + IP_WIDTH; // (ix) LAN IP
        cumulativeColumnWidths[i++] = cumulativeColumnWidths[j++] + PADDING + WANIP_WIDTH; // (x) WAN IP
        
        // i is 9 here, so the class starts with every column shown and all centres computed; the
        // constants above must be declared before this block because static initialisers run in
        // textual order.
        setColumnsToShow(i);
    }
    
    /**
     * Last width passed to setAvailableWidth; it starts at 0, so a first call with width 0 returns
     * early and leaves all nine columns shown.
     */
    private static int availableWidth;
    /** Updates the number of shown columns to fit the given width. */
    public static void setAvailableWidth(int width) {
        
        // Skips recalculation when the width has not changed since the last call.
        if(width == availableWidth) { return; }
        availableWidth = width;
        // A scaled 200 is kept for the machine name and only the rest is offered to the metric
        // columns; if nothing is left, only the name column is shown.
        int metricsWidth = width - QuaneVikLookAndFeel.scale(200);
        if(metricsWidth < 0) { setColumnsToShow(1); }
        else {
            int colCount = cumulativeColumnWidths.length - 1;
            // Walks down from the last entry to the largest one that fits; entry 0 is 0, so the
            // loop ends at index 0 at worst. With metricsWidth 50 and entries 0, 30, 64 and
            // larger, it stops at index 1, which gives 2 shown columns: name and alerts.
            while(colCount > 0 && cumulativeColumnWidths[colCount] > metricsWidth) { colCount--; }
            // Add 1 to the colCount to convert from array index to column count.
            colCount++;
            setColumnsToShow(colCount);
        }
    }
    
    /**
     * Width taken by the shown metric columns, or -1 when no column count is set.
     */
    public static int getColumnsWidth() {
        if(columnsToShow == 0) { return -1; }
        return cumulativeColumnWidths[columnsToShow-1];
    }
    
    public static int getColumnAtX(int x, int width)
    {
        /* The metrics for some of the columns are all based from the right side of the 
         * Table, more specifically, calculated from the end of the name column to the 
         * width of the Table. Find the offset and adjust just the offset column centers
         * based on the overall Table width. Avoids having to subtract the offset from all
         * the column centers.
         */
        int col0Width = width - cumulativeColumnWidths[columnsToShow-1];
        // Anything left of the metric area belongs to the name column.
        if(x < col0Width) { return 0; }
        
        // width plus a negative centre gives the column's centre x. With width 500, PADDING 4 and
        // icon widths 30 at three columns, statusCenter is -19, so x from 467 to 495 returns 2.
        // The first match wins, and the graphs have no index, so clicks on them or in padding gaps
        // fall through to 0.
        if(inBetween(x, width + alertsCenter, ALERTS_ICON_WIDTH)) { return 1; }
        if(inBetween(x, width + statusCenter, STATUS_ICON_WIDTH)) { return 2; }
        if(inBetween(x, width + osCenter, OS_WIDTH)) { return 3; }
        if(inBetween(x, width + usernameCenter, USERNAME_WIDTH)) { return 4; }
        if(inBetween(x, width + hostnameCenter, HOSTNAME_WIDTH)) { return 5; }
        if(inBetween(x, width + ipCenter, IP_WIDTH)) { return 6; }
        if(inBetween(x, width + wanIpCenter, WANIP_WIDTH)) { return 7; }
        
        return 0;
    }
    
    /**
     * Helper method used for {@link #getColumnAtX(int, int)}.
     */
    private static boolean inBetween(int x, int center, int width) {
        // Strict bounds: a point exactly half a width from the centre is outside, and width/2
        // rounds down for an odd width.
        return center - width/2 < x && x < center + width/2;
    }
    
    private static void setColumnsToShow(int count) 
    {
        // Only counts 2 to 9 change any centre; for 0 or 1 nothing is recomputed, and centres of
        // columns not shown keep whatever an earlier call set.
        columnsToShow = count;
        
        // Recalculate column widths/centers depending on how many columns should be painted.
        switch(columnsToShow) {
            // Each case places the rightmost shown column first, with its centre PADDING plus half
            // its width in from the right edge, then steps left: each next centre is the previous
            // one minus PADDING and both half widths. With PADDING 4 and icon widths 30, case 3
            // gives statusCenter -19 and alertsCenter -19-4-15-15 = -53.
            case 2: { alertsCenter = -PADDING - ALERTS_ICON_WIDTH/2; break; }
            case 3: { statusCenter = -PADDING - STATUS_ICON_WIDTH/2;
                      alertsCenter = statusCenter - PADDING - ALERTS_ICON_WIDTH/2 - STATUS_ICON_WIDTH/2; break; }
            case 4: { osCenter = -PADDING - OS_WIDTH/2;
                      statusCenter = osCenter - PADDING - STATUS_ICON_WIDTH/2 - OS_WIDTH/2;
                      alertsCenter = statusCenter - PADDING - ALERTS_ICON_WIDTH/2 - STATUS_ICON_WIDTH/2; break; }
            case 5: { memCenter = -PADDING - GRAPH_WIDTHS/2; 
                      // The two graph halves add up to one full GRAPH_WIDTHS, so CPU sits one
                      // padding and one graph width left of memory.
                      cpuCenter = memCenter - PADDING - GRAPH_WIDTHS; 
                      osCenter = cpuCenter - PADDING - GRAPH_WIDTHS/2 - OS_WIDTH/2;
                      statusCenter = osCenter - PADDING - STATUS_ICON_WIDTH/2 - OS_WIDTH/2;
                      alertsCenter = statusCenter - PADDING - ALERTS_ICON_WIDTH/2 - STATUS_ICON_WIDTH/2; break; }
            case 6: { memCenter = -PADDING - GRAPH_WIDTHS/2; 
                      cpuCenter = memCenter - PADDING - GRAPH_WIDTHS; 
                      // From six columns on, each new column goes between the CPU graph and the
                      // columns already placed, so at nine the order from the left is alerts,
                      // status, OS, username, hostname, LAN IP, WAN IP, CPU, memory.
                      usernameCenter = cpuCenter - PADDING - GRAPH_WIDTHS/2 - USERNAME_WIDTH/2;
                      osCenter = usernameCenter - PADDING - USERNAME_WIDTH/2 - OS_WIDTH/2;
                      statusCenter = osCenter - PADDING - STATUS_ICON_WIDTH/2 - OS_WIDTH/2;
                      alertsCenter = statusCenter - PADDING - ALERTS_ICON_WIDTH/2 - STATUS_ICON_WIDTH/2; break; }
            case 7: { memCenter = -PADDING - GRAPH_WIDTHS/2; 
                      cpuCenter = memCenter - PADDING - GRAPH_WIDTHS; 
                      hostnameCenter = cpuCenter - PADDING - GRAPH_WIDTHS/2 - HOSTNAME_WIDTH/2;
                      usernameCenter = hostnameCenter - PADDING - HOSTNAME_WIDTH/2 - USERNAME_WIDTH/2;
                      osCenter = usernameCenter - PADDING - USERNAME_WIDTH/2 - OS_WIDTH/2;
                      statusCenter = osCenter - PADDING - STATUS_ICON_WIDTH/2 - OS_WIDTH/2;
                      alertsCenter = statusCenter - PADDING - ALERTS_ICON_WIDTH/2 - STATUS_ICON_WIDTH/2; break; }
            case 8: { memCenter = -PADDING - GRAPH_WIDTHS/2; 
                      cpuCenter = memCenter - PADDING - GRAPH_WIDTHS; 
                      ipCenter = cpuCenter - PADDING - GRAPH_WIDTHS/2 - IP_WIDTH/2;
                      hostnameCenter = ipCenter - PADDING - IP_WIDTH/2 - HOSTNAME_WIDTH/2;
                      usernameCenter = hostnameCenter - PADDING - HOSTNAME_WIDTH/2 - USERNAME_WIDTH/2;
                      osCenter = usernameCenter - PADDING - USERNAME_WIDTH/2 - OS_WIDTH/2;
                      statusCenter = osCenter - PADDING - STATUS_ICON_WIDTH/2 - OS_WIDTH/2;
                      alertsCenter = statusCenter - PADDING - ALERTS_ICON_WIDTH/2 - STATUS_ICON_WIDTH/2; break; }
            case 9: { memCenter = -PADDING - GRAPH_WIDTHS/2; 
                      cpuCenter = memCenter - PADDING - GRAPH_WIDTHS; 
                      wanIpCenter = cpuCenter - PADDING - GRAPH_WIDTHS/2 - WANIP_WIDTH/2;
                      ipCenter = wanIpCenter - PADDING - WANIP_WIDTH/2 - IP_WIDTH/2;
                      hostnameCenter = ipCenter - PADDING - IP_WIDTH/2 - HOSTNAME_WIDTH/2;
                      usernameCenter = hostnameCenter - PADDING - HOSTNAME_WIDTH/2 - USERNAME_WIDTH/2;
                      osCenter = usernameCenter - PADDING - USERNAME_WIDTH/2 - OS_WIDTH/2;
                      statusCenter = osCenter - PADDING - STATUS_ICON_WIDTH/2 - OS_WIDTH/2;
                      alertsCenter = statusCenter - PADDING - ALERTS_ICON_WIDTH/2 - STATUS_ICON_WIDTH/2; break; }
        }
        
    }
    
    /** Returns the column which contains the data for the WanIP. */
    public static int getWanIPColumn() {
        // WAN IP is data column 7 and is shown only with all nine layout columns; -1 means it is
        // not shown.
        if(columnsToShow == 9) { return 7; }
        else { return -1; }
    }
    
    /** Returns the column which contains the data for the LanIP. */
    public static int getLanIPColumn() {
        // LAN IP, data column 6, is shown from eight layout columns on.
        if(columnsToShow >= 8) { return 6; }
        else { return -1; }
    }
    
    
    /** Returns the maximum width of the Name Column based on the current
     *  number of shown columns. */
    public static int getNameColumnWidth() {
        // Same value as getColumnsWidth but without its zero guard; columnsToShow must be at least
        // 1, which the static block and setAvailableWidth keep.
        return cumulativeColumnWidths[columnsToShow - 1];
    }    

    /**
     * Maps a data column index to its value: 0 name, 1 number of triggered alerts, 2 active
     * session count or -1 when the machine is unavailable, 3 OS summary, 4 to 7 username,
     * hostname, first LAN IP and WAN IP. These are the indices getColumnAtX returns, not positions
     * in cumulativeColumnWidths.
     */
    public static Object getColumnContents(int column, Machine m)
    {
        if(column == 0) { return m.getMachineName().getName(); }
        else if(column == 1) { return m.getMachineInfo().getTriggeredAlertIDs().size(); }
        else if(column == 2) { if(!m.isAvailable()) { return -1; } else { return m.getActiveSessionCount_ClientOnly(); } }
        else if(column == 3) { return m.getOsSummary(); }
        else if(columnsToShow >= 6)
        {
            // Columns 4 to 7 are answered only when at least six columns are shown; otherwise, and
            // for any other index, the result is null.
            if(column == 4) { return m.getRemoteUsername(); }
            else if(column == 5) { return m.getMachineInfo().getHostname(); }
            else if(column == 6) { 
                // Only the first adapter's address is used; a null or empty array, or a null first
                // entry, gives an empty string instead of null.
                NetAdapter[] netAdapters = m.getMachineInfo().getNetAdapters();
                if(netAdapters != null && netAdapters.length > 0 && netAdapters[0] != null) { return netAdapters[0].ip; }
                else { return ""; }
            }
            else if(column == 7) { return m.getMachineInfo().getWanIP(); }
        }

        return null;
    } 
    
    
    
    /**
     * The cases have no break: entering at the current count paints that column and every one to
     * its left, ending with the machine name. With 4 columns this calls paintOS, paintStatus,
     * paintAlert and paintMachineName in that order.
     */
    public static void callPaintMethods(Graphics g, int width, int height, 
            MachineColumnPainter mcp, boolean selected)
    {
        switch(columnsToShow)
        {
            case 9: // WAN IP.
                mcp.paintWANIP(g, width, height);
            case 8: // LAN IP.
                mcp.paintIP(g, width, height);
            case 7: // Hostname.
                mcp.paintHostname(g, width, height);
            case 6: // Username.
                mcp.paintUsername(g, width, height);
            case 5: // CPU/Memory.
                mcp.paintGraphs(g, width, height);
            case 4: // OS.
                mcp.paintOS(g, width, height, selected);
            case 3: // Status.
                mcp.paintStatus(g, width, height);
            case 2: // Alerts.
                mcp.paintAlert(g, width, height);
            // Counts 0 and 1 paint only the name; a count above 9 matches no case and paints
            // nothing.
            case 0:
            case 1:
                mcp.paintMachineName(g, width, height);
        }
        
    }
    
}
