/*
 * Paints the machine table's header row as one panel. On each paint it publishes its width to
 * MachineTableColumns and hands itself to callPaintMethods, which calls back the per-column paint
 * methods here. Each callback draws a localized title in its column slot, clipped to that slot,
 * either left-aligned (drawText) or centered (drawTextCentered). A sort arrow is added when the
 * column's fixed index equals the stored sort column. setSortingSelection updates that index and
 * direction, and resize events push the new width; both then repaint.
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
import javax.swing.UIManager;

import utils.swing.customlaf.SHBorderFactory;
import utils.swing.customlaf.QuaneVikLookAndFeel;

/**
 * Custom painted header for the machine table columns, including the sort arrows.
 */
public class MachineTableHeader extends JPanel implements MachineTableColumns.MachineColumnPainter, ComponentListener {
    /**
     * Loaded once in the constructor. Only descendingIcon's width is used, to reserve arrow space
     * in both text methods. drawArrow looks the icon up again on every call.
     */
    private final Icon ascendingIcon;
    private final Icon descendingIcon;
    /**
     * The column indices tested below are 0 to 7, so the initial -1 matches none of them and no
     * arrow is drawn until setSortingSelection is called.
     */
    private int sortColumn = -1;
    private boolean sortAscending;

    public MachineTableHeader() {
        super();
        // One-pixel line along the bottom edge only, separating the header from the rows.
        setBorder(SHBorderFactory.createMatteBorder(0, 0, 1, 0, AccessStyle.GROUP_TITLE_BORDER_TOP));
        addComponentListener(this);
        ascendingIcon = UIManager.getIcon("Table.ascendingSortIcon", getLocale());
        descendingIcon = UIManager.getIcon("Table.descendingSortIcon", getLocale());
    }

    @Override
    public Dimension getPreferredSize() {
        Dimension size = super.getPreferredSize();
        // Keeps the width computed by the superclass and forces the height to 20 scaled units,
        // whatever the layout would give.
        size.height = QuaneVikLookAndFeel.scale(20);
        return size;
    }

    @Override
    public void paintComponent(Graphics g) {
        // Width is pushed before the column callbacks run, so column positions use the current
        // size even if no resize event has arrived yet.
        MachineTableColumns.setAvailableWidth(getWidth());
        super.paintComponent(g);
        Graphics2D g2d = (Graphics2D)g;
        g2d.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
        g2d.setRenderingHint(RenderingHints.KEY_RENDERING, RenderingHints.VALUE_RENDER_QUALITY);
        g2d.setFont(AccessStyle.HEADER_TITLE_FONT);
        g2d.setColor(AccessStyle.HEADER_TITLE_COLOR);
        int width = super.getWidth();
        int height = super.getHeight();
        // Passes the full panel size. Each callback adds this width to a column center value from
        // MachineTableColumns to get that column's x position.
        MachineTableColumns.callPaintMethods(g, width, height, this, false);
    }
    
    /**
     * Centers the title on centerX within a slot width pixels wide. The baseline is half the
     * height plus half the max ascent. With an arrow, the pair is centered: for centerX 100, text
     * 40 and arrowWidth 16, the arrow starts at 72 and the text at 88, so 72..128 is centered on
     * 100.
     */
    private void drawTextCentered(Graphics g, String string, int centerX, int heightTotal, int width, boolean drawArrow) {
        Shape s = g.getClip();
        try {
            int startX = centerX-width/2;
            g.setClip(startX, 0, width, heightTotal);
            FontMetrics metrics = g.getFontMetrics(g.getFont());
            int hgt = heightTotal / 2 + metrics.getMaxAscent()/2;
            int adv = metrics.stringWidth(string);
            int xTextPos = centerX - adv / 2;
            boolean drawText = true;
            if (drawArrow) {
                int arrowWidth = descendingIcon.getIconWidth()+QuaneVikLookAndFeel.scale(3);
                // If the arrow and text do not fit in the slot, only the arrow is drawn. Zeroing
                // adv centers the arrow alone on centerX.
                if (arrowWidth+adv > width) {
                    drawText = false;
                    adv = 0;
                } else {
                    xTextPos = centerX - adv / 2 + arrowWidth/2;
                }
                this.drawArrow(g, centerX - adv / 2 - arrowWidth/2);
            }
            if (drawText) {
                g.drawString(string, xTextPos, hgt);
            }
        } finally {
            // Restores the caller's clip so the next column is not limited to this slot.
            g.setClip(s);
        }
    }
    
    /**
     * Left-aligned variant: the title starts at x, or at x plus the arrow width when sorted. The
     * arrow always sits at x. When both do not fit, only the arrow is drawn.
     */
    private void drawText(Graphics g, String string, int x, int heightTotal, int width, boolean drawArrow) {
        Shape s = g.getClip();
        try {
            g.setClip(x, 0, width, heightTotal);
            FontMetrics metrics = g.getFontMetrics(g.getFont());
            int hgt = heightTotal / 2 + metrics.getMaxAscent()/2;
            int adv = metrics.stringWidth(string);
            int xTextPos = x;
            boolean drawText = true;
            if (drawArrow) {
                int arrowWidth = descendingIcon.getIconWidth()+QuaneVikLookAndFeel.scale(3);
                if (arrowWidth+adv > width) {
                    drawText = false;
                } else {
                    xTextPos += arrowWidth;
                }
                this.drawArrow(g, x);
            }
            if (drawText) {
                g.drawString(string, xTextPos, hgt);
            }
        } finally {
            g.setClip(s);
        }
    }

    @Override
    public void componentResized(ComponentEvent e) {
        MachineTableColumns.setAvailableWidth(getWidth());
        // Repaints after every size change so titles follow the recomputed column positions.
        repaint();
    }

    @Override
    public void componentMoved(ComponentEvent e) {
    }

    @Override
    public void componentShown(ComponentEvent e) {
    }

    @Override
    public void componentHidden(ComponentEvent e) {
    }

    @Override
    public void paintIP(Graphics g, int width, int height) {
        // The slot's left edge is the column center minus half IP_WIDTH. Sort index 6 means the IP
        // column.
        drawText(g, Language.get("IP"), width+MachineTableColumns.ipCenter-MachineTableColumns.IP_WIDTH/2, height,
                MachineTableColumns.IP_WIDTH, sortColumn == 6);
    }

    @Override
    public void paintWANIP(Graphics g, int width, int height) {
        // Sort index 7 means the WAN column.
        drawText(g, Language.get("WAN"), width+MachineTableColumns.wanIpCenter-MachineTableColumns.WANIP_WIDTH/2, height,
                MachineTableColumns.WANIP_WIDTH, sortColumn == 7);
    }

    @Override
    public void paintHostname(Graphics g, int width, int height) {
        // Sort index 5 means the hostname column.
        drawText(g, Language.get("HOSTNAME"), width+MachineTableColumns.hostnameCenter-MachineTableColumns.HOSTNAME_WIDTH/2, height,
                MachineTableColumns.HOSTNAME_WIDTH, sortColumn == 5);
    }

    @Override
    public void paintUsername(Graphics g, int width, int height) {
        // Sort index 4 means the username column.
        drawText(g, Language.get("USERNAME"), width+MachineTableColumns.usernameCenter-MachineTableColumns.USERNAME_WIDTH/2, height,
                MachineTableColumns.USERNAME_WIDTH, sortColumn == 4);
    }

    /**
     * No title is drawn for this column.
     */
    @Override
    public void paintLastAccessed(Graphics g, int width, int height) {
    }

    @Override
    public void paintEmail(Graphics g, int width, int height, boolean isSelected) {
    }

    @Override
    public void paintGraphs(Graphics g, int width, int height) {
        // Both graph titles are centered and passed false, so the graph columns never show a sort
        // arrow.
        drawTextCentered(g, Language.get("MEMORY_ABBREV"), width+MachineTableColumns.memCenter, height,
                MachineTableColumns.GRAPH_WIDTHS, false);
        drawTextCentered(g, Language.get("CPU_ABBREV"), width+MachineTableColumns.cpuCenter, height,
                MachineTableColumns.GRAPH_WIDTHS, false);
    }

    @Override
    public void paintOS(Graphics g, int width, int height, boolean isSelected) {
        // Sort index 3 means the OS column, which uses a centered title.
        drawTextCentered(g, Language.get("OPERATING_SYSTEM_ABBREV"), width+MachineTableColumns.osCenter, height,
                MachineTableColumns.OS_WIDTH, sortColumn == 3);
    }

    @Override
    public void paintStatus(Graphics g, int width, int height) {
        // Sort index 2 means the status column; its slot is the width of the status icon.
        drawTextCentered(g, Language.get("STATUS"), width+MachineTableColumns.statusCenter, height,
                MachineTableColumns.STATUS_ICON_WIDTH, sortColumn == 2);
    }

    @Override
    public void paintMachineName(Graphics g, int width, int height) {
        // The name title spans from x to the panel width minus getNameColumnWidth().
        int col0Width = width - MachineTableColumns.getNameColumnWidth();
        int x = 0;
        // The small left inset applies only when unsorted. When sorted by name (index 0), the
        // arrow sits flush at the left edge and the text follows it.
        if (sortColumn != 0) {
            x = QuaneVikLookAndFeel.scale(5);
        }
        drawText(g, Language.get("MACHINE_NAME"), x, height, col0Width, sortColumn == 0);
    }
    
    /**
     * Chooses the arrow by sortAscending and centers it vertically on the panel height.
     */
    private void drawArrow(Graphics g, int x) {
        Icon icon;
        if (sortAscending) {
            icon = UIManager.getIcon("Table.ascendingSortIcon", getLocale());
        } else {
            icon = UIManager.getIcon("Table.descendingSortIcon", getLocale());
        }
        Color c = g.getColor();
        try {
            icon.paintIcon(this, g, x, getHeight()/2 - icon.getIconHeight()/2);
        } finally {
            // Restores the colour in case the icon changed it, so later titles still use the
            // header title colour.
            g.setColor(c);
        }
    }

    @Override
    public void paintAlert(Graphics g, int width, int height) {
        // Sort index 1 means the alerts column.
        drawTextCentered(g, Language.get("ALERTS"), width+MachineTableColumns.alertsCenter, height,
                MachineTableColumns.ALERTS_ICON_WIDTH, sortColumn == 1);
    }

    /**
     * column uses the index mapping above: 0 name, 1 alerts, 2 status, 3 OS, 4 username, 5
     * hostname, 6 IP, 7 WAN. Any other value shows no arrow.
     */
    public void setSortingSelection(int column, boolean ascending) {
        sortColumn = column;
        sortAscending = ascending;
        repaint();
    }

}
