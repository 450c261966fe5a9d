/*
 * Holds the shared, scaled pixel layout for the metric columns drawn to the right of each machine
 * name. There are up to eight metric groups: alerts, status, OS, the memory and CPU graphs,
 * username, hostname, IP and WAN IP. The static block builds running widths for them,
 * setAvailableWidth picks how many fit, and setColumnsToShow turns that count into center offsets
 * from the right edge. Painters then call callPaintMethods, whose fall-through switch paints only
 * the visible groups, and getColumnContents supplies per-column values. All of this is mutable
 * static state, so every caller sees the count set by the last width applied.
 */
package com.syrorio.shelp.tech.access.contents.table;

import com.syrorio.shelp.proxy.types.Machine;
import com.syrorio.shelp.proxy.types.NetAdapter;

import java.awt.Graphics;

import utils.swing.customlaf.QuaneVikLookAndFeel;

public class MachineTableColumns {
    /**
     * Counts the name column too: 1 means name only and 9 means all eight metric groups. The
     * static block sets it to 9.
     */
    public static int columnsToShow = 0;

    // Definition of the standard sizing for the various columns
    // column padding and icon widths
    public static final int GRAPH_WIDTHS = QuaneVikLookAndFeel.scale(40);
    public static final int PADDING = QuaneVikLookAndFeel.scale(4);
    public static final int OS_WIDTH = QuaneVikLookAndFeel.scale(54);
    public static final int USERNAME_WIDTH = QuaneVikLookAndFeel.scale(100);
    public static final int STATUS_ICON_WIDTH = QuaneVikLookAndFeel.scale(30);
    public static final int ALERTS_ICON_WIDTH = QuaneVikLookAndFeel.scale(30);
    public static final int IP_WIDTH = QuaneVikLookAndFeel.scale(100);
    public static final int WANIP_WIDTH = QuaneVikLookAndFeel.scale(100);
    public static final int HOSTNAME_WIDTH = QuaneVikLookAndFeel.scale(150);

    /**
     * Entry k is the total width of the first k metric groups, starting with alerts and including
     * the padding between them. Entry 0 is 0.
     */
    public static int[] cumulativeColumnWidths;
    /**
     * Negative x offsets measured from the right edge of the row. Only the offsets of the shown
     * columns are recomputed; the rest keep their earlier values.
     */
    public static int memCenter, cpuCenter, osCenter, usernameCenter, statusCenter, alertsCenter, ipCenter, hostnameCenter, wanIpCenter;

    /**
     * Last width applied. It starts at 0, so a call with width 0 changes nothing and the count
     * stays at the static block's 9.
     */
    private static int availableWidth;

    static {

        // Initialize cumulative column widths
        cumulativeColumnWidths = new int[9];
        int i = 0;
        int j = 0;

        cumulativeColumnWidths[i++] = 0;
        // Alerts get no leading padding. Each later entry adds its own width plus padding to the
        // previous entry.
        cumulativeColumnWidths[i++] = cumulativeColumnWidths[j++] + ALERTS_ICON_WIDTH;
        cumulativeColumnWidths[i++] = cumulativeColumnWidths[j++] + PADDING + STATUS_ICON_WIDTH;
        cumulativeColumnWidths[i++] = cumulativeColumnWidths[j++] + PADDING + OS_WIDTH;
        // Memory and CPU graphs form one group, so two graph widths and two paddings are added.
        cumulativeColumnWidths[i++] = cumulativeColumnWidths[j++] + PADDING * 2 + GRAPH_WIDTHS * 2;
        cumulativeColumnWidths[i++] = cumulativeColumnWidths[j++] + PADDING + USERNAME_WIDTH;
        cumulativeColumnWidths[i++] = cumulativeColumnWidths[j++] + PADDING + HOSTNAME_WIDTH;
        cumulativeColumnWidths[i++] = cumulativeColumnWidths[j++] + PADDING + IP_WIDTH;
        // If scale returned its argument unchanged, the table would read 0, 30, 64, 122, 210, 314,
        // 468, 572, 676.
        cumulativeColumnWidths[i++] = cumulativeColumnWidths[j++] + PADDING + WANIP_WIDTH;

        // Set number of columns
        setColumnsToShow(i);
    }

    public static void setAvailableWidth(int width) {
        // Skips the search when the width is unchanged, since the header calls this on every
        // paint.
        if (width == availableWidth) {
            return;
        }
        availableWidth = width;

        // Reserve 200 (scaled) pixels for machine names
        int metricsWidth = width - QuaneVikLookAndFeel.scale(200);

        // Update last visible column dynamically depending on available width
        int colCount;
        // Too narrow even for the names, so only the name column remains.
        if (metricsWidth < 0) {
            setColumnsToShow(1);
        } else {
            // Searches downward for the largest index whose running width fits, stopping at index
            // 0, whose width 0 always fits. With unscaled widths, a width of 700 leaves 500, and
            // the largest fitting entry is 468 at index 6. That shows 7 columns: name, alerts,
            // status, OS, graphs, username and hostname.
            for (colCount = cumulativeColumnWidths.length - 1; colCount > 0; colCount--) {
                if (cumulativeColumnWidths[colCount] <= metricsWidth) {
                    break;
                }
            }
            // Turns the number of fitting metric groups into a column count that includes the name
            // column.
            colCount += 1;
            setColumnsToShow(colCount);
        }
    }

    public static int getColumnsWidth() {
        // -1 marks a count of zero, for which the table has no entry.
        if (columnsToShow == 0) {
            return -1;
        }
        return MachineTableColumns.cumulativeColumnWidths[MachineTableColumns.columnsToShow - 1];
    }

    /**
     * Sets the number of columns to show, which will affect which columns are drawn, and what their center-points are.
     *
     * @param count the number of columns to show
     */
    private static void setColumnsToShow(int count) {
        columnsToShow = count;
        // Each case starts at the right edge with the rightmost shown group and steps left. The
        // next center is the previous center minus padding, half the previous width and half its
        // own. With unscaled widths, case 5 gives mem -24, cpu -68, os -119, status -165 and
        // alerts -199.
        switch (columnsToShow) {
        case 9:
            memCenter = -PADDING - GRAPH_WIDTHS / 2;
            // The two graphs have equal widths, so their centers are exactly one graph width
            // apart.
            cpuCenter = memCenter - PADDING - GRAPH_WIDTHS;
            wanIpCenter = cpuCenter - PADDING - GRAPH_WIDTHS / 2 - WANIP_WIDTH / 2;
            ipCenter = wanIpCenter - PADDING - WANIP_WIDTH / 2 - IP_WIDTH / 2;
            hostnameCenter = ipCenter - PADDING - IP_WIDTH / 2 - HOSTNAME_WIDTH / 2;
            usernameCenter = hostnameCenter - PADDING - HOSTNAME_WIDTH / 2 - USERNAME_WIDTH / 2;
            osCenter = usernameCenter - PADDING - USERNAME_WIDTH / 2 - OS_WIDTH / 2;
            statusCenter = osCenter - PADDING - STATUS_ICON_WIDTH / 2 - OS_WIDTH / 2;
            alertsCenter = statusCenter - PADDING - ALERTS_ICON_WIDTH / 2 - STATUS_ICON_WIDTH / 2;
            break;
        case 8:
            memCenter = -PADDING - GRAPH_WIDTHS / 2;
            cpuCenter = memCenter - PADDING - GRAPH_WIDTHS;
            ipCenter = cpuCenter - PADDING - GRAPH_WIDTHS / 2 - IP_WIDTH / 2;
            hostnameCenter = ipCenter - PADDING - IP_WIDTH / 2 - HOSTNAME_WIDTH / 2;
            usernameCenter = hostnameCenter - PADDING - HOSTNAME_WIDTH / 2 - USERNAME_WIDTH / 2;
            osCenter = usernameCenter - PADDING - USERNAME_WIDTH / 2 - OS_WIDTH / 2;
            statusCenter = osCenter - PADDING - STATUS_ICON_WIDTH / 2 - OS_WIDTH / 2;
            alertsCenter = statusCenter - PADDING - ALERTS_ICON_WIDTH / 2 - STATUS_ICON_WIDTH / 2;
            break;
        case 7:
            memCenter = -PADDING - GRAPH_WIDTHS / 2;
            cpuCenter = memCenter - PADDING - GRAPH_WIDTHS;
            hostnameCenter = cpuCenter - PADDING - GRAPH_WIDTHS / 2 - HOSTNAME_WIDTH / 2;
            usernameCenter = hostnameCenter - PADDING - HOSTNAME_WIDTH / 2 - USERNAME_WIDTH / 2;
            osCenter = usernameCenter - PADDING - USERNAME_WIDTH / 2 - OS_WIDTH / 2;
            statusCenter = osCenter - PADDING - STATUS_ICON_WIDTH / 2 - OS_WIDTH / 2;
            alertsCenter = statusCenter - PADDING - ALERTS_ICON_WIDTH / 2 - STATUS_ICON_WIDTH / 2;
            break;
        case 6:
            memCenter = -PADDING - GRAPH_WIDTHS / 2;
            cpuCenter = memCenter - PADDING - GRAPH_WIDTHS;
            usernameCenter = cpuCenter - PADDING - GRAPH_WIDTHS / 2 - USERNAME_WIDTH / 2;
            osCenter = usernameCenter - PADDING - USERNAME_WIDTH / 2 - OS_WIDTH / 2;
            statusCenter = osCenter - PADDING - STATUS_ICON_WIDTH / 2 - OS_WIDTH / 2;
            alertsCenter = statusCenter - PADDING - ALERTS_ICON_WIDTH / 2 - STATUS_ICON_WIDTH / 2;
            break;
        case 5:
            memCenter = -PADDING - GRAPH_WIDTHS / 2;
            cpuCenter = memCenter - PADDING - GRAPH_WIDTHS;
            osCenter = cpuCenter - PADDING - GRAPH_WIDTHS / 2 - OS_WIDTH / 2;
            statusCenter = osCenter - PADDING - STATUS_ICON_WIDTH / 2 - OS_WIDTH / 2;
            alertsCenter = statusCenter - PADDING - ALERTS_ICON_WIDTH / 2 - STATUS_ICON_WIDTH / 2;
            break;
        case 4:
            osCenter = -PADDING - OS_WIDTH / 2;
            statusCenter = osCenter - PADDING - STATUS_ICON_WIDTH / 2 - OS_WIDTH / 2;
            alertsCenter = statusCenter - PADDING - ALERTS_ICON_WIDTH / 2 - STATUS_ICON_WIDTH / 2;
            break;
        case 3:
            statusCenter = -PADDING - STATUS_ICON_WIDTH / 2;
            alertsCenter = statusCenter - PADDING - ALERTS_ICON_WIDTH / 2 - STATUS_ICON_WIDTH / 2;
            break;
        case 2:
            // Case 2 falls into the empty cases below. With 1 or 0 no center is set, because only
            // the name is drawn.
            alertsCenter = -PADDING - ALERTS_ICON_WIDTH / 2;
        case 1:
        case 0:
            break;
        default:
            break;
        }
    }

    /** The width of the shown metric columns, next to which the name column sits. */
    public static int getNameColumnWidth() {
        // Needs a count of at least 1; this is getColumnsWidth without its -1 guard.
        return cumulativeColumnWidths[columnsToShow - 1];
    }

    /**
     * The value a column sorts by: name, triggered alert count, active session count (-1 when
     * unavailable), OS, then with six or more columns username, hostname, first LAN IP and WAN IP.
     */
    public static Object getColumnContents(int column, Machine m) {
        if (column == 0) { return m.getMachineName().getName(); }
        else if (column == 1) { return m.getMachineInfo().getTriggeredAlertIDs().size(); }
        else if (column == 2) { if (!m.isAvailable()) { return -1; } else { return m.getActiveSessionCount_ClientOnly(); } }
        else if (column == 3) { return m.getOsSummary(); }
        else if (columnsToShow >= 6) {
            if (column == 4) { return m.getRemoteUsername(); }
            else if (column == 5) { return m.getMachineInfo().getHostname(); }
            else if (column == 6) {
                NetAdapter[] netAdapters = m.getMachineInfo().getNetAdapters();
                // Only the first adapter's IP is used. An empty string is returned when there is
                // no first adapter.
                if (netAdapters != null && netAdapters.length > 0 && netAdapters[0] != null) { return netAdapters[0].ip; }
                else { return ""; }
            }
            else if (column == 7) { return m.getMachineInfo().getWanIP(); }
        }
        return null;
    }

    public static void callPaintMethods(Graphics g, int width, int height, MachineColumnPainter painter,
            boolean isSelected) {
        // Cases fall through, so a count paints its own group and every group to its left, down to
        // the name. For example, 5 paints graphs, OS, status, alerts and name. Counts outside 0 to
        // 9 paint nothing.
        switch (columnsToShow) {
        case 9:
            painter.paintWANIP(g, width, height);
        case 8:
            painter.paintIP(g, width, height);
        case 7:
            painter.paintHostname(g, width, height);
        case 6:
            painter.paintUsername(g, width, height);
        case 5:
            painter.paintGraphs(g, width, height);
        case 4:
            painter.paintOS(g, width, height, isSelected);
        case 3:
            painter.paintStatus(g, width, height);
        case 2:
            painter.paintAlert(g, width, height);
        case 1:
        case 0:
            painter.paintMachineName(g, width, height);
            break;
        default:
            break;
        }
    }

    /**
     * Implementers get the full width and height of the area. The header below adds the negative
     * center offsets to the width to place each title.
     */
    public interface MachineColumnPainter {
        /**
         * Paints the column with the given graphics, width, and height
         */
        void paintIP(Graphics g, int width, int height);

        void paintWANIP(Graphics g, int width, int height);

        void paintHostname(Graphics g, int width, int height);

        void paintUsername(Graphics g, int width, int height);

        void paintGraphs(Graphics g, int width, int height);

        void paintOS(Graphics g, int width, int height, boolean isSelected);

        void paintStatus(Graphics g, int width, int height);

        void paintMachineName(Graphics g, int width, int height);

        void paintAlert(Graphics g, int width, int height);
    }
}
