/*
 * Draws the machine table's column titles in a thin strip with a bottom border. Its own width is
 * fed to MachineTableColumns on every paint and resize, and that sets how many column groups are
 * shown for everything using the shared layout. Painting then goes through callPaintMethods, which
 * calls back into the paint methods here for each visible group. Narrow groups get centered
 * titles, while the text columns and the name are left-aligned.
 */
package com.syrorio.shelp.tech.access.contents.table;

import com.syrorio.shelp.common.Language;
import com.syrorio.shelp.tech.access.AccessStyle;

import java.awt.Dimension;
import java.awt.FontMetrics;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.RenderingHints;
import java.awt.event.ComponentEvent;
import java.awt.event.ComponentListener;

import javax.swing.JPanel;

import utils.swing.customlaf.SHBorderFactory;
import utils.swing.customlaf.QuaneVikLookAndFeel;

public class MachineTableHeader extends JPanel implements ComponentListener, MachineTableColumns.MachineColumnPainter {

    public MachineTableHeader() {
        setBorder(SHBorderFactory.createMatteBorder(0, 0, 1, 0, AccessStyle.GROUP_TITLE_BORDER_TOP));
        addComponentListener(this);
    }

    @Override
    public Dimension getPreferredSize() {
        Dimension size = super.getPreferredSize();
        // Only the height is fixed; the width comes from the surrounding layout.
        size.height = QuaneVikLookAndFeel.scale(20);
        return size;
    }

    @Override
    public void paintComponent(Graphics g) {
        // Updates the shared layout before drawing, so the titles match the current width even if
        // no resize event has arrived.
        MachineTableColumns.setAvailableWidth(getWidth());

        super.paintComponent(g);

        Graphics2D g2d = (Graphics2D) g;
        g2d.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
        g2d.setRenderingHint(RenderingHints.KEY_RENDERING, RenderingHints.VALUE_RENDER_QUALITY);
        g2d.setFont(AccessStyle.HEADER_TITLE_FONT);
        g2d.setColor(AccessStyle.HEADER_TITLE_COLOR);

        int width = super.getWidth();
        int height = super.getHeight();

        MachineTableColumns.callPaintMethods(g, width, height, this, false);
    }

    private void drawTextCentered(Graphics g, String string, int memCenter, int heightTotal) {
        FontMetrics metrics = g.getFontMetrics(g.getFont());
        // This baseline centers the font's ascent vertically. With height 20 and ascent 12 it is
        // 20 - 4 = 16.
        int hgt = heightTotal - (heightTotal - metrics.getAscent()) / 2;
        int adv = metrics.stringWidth(string);
        // Shifts left by half the text width, so the string's middle sits on the given center x.
        g.drawString(string, memCenter - adv / 2, hgt);
    }

    private void drawText(Graphics g, String string, int x, int heightTotal) {
        FontMetrics metrics = g.getFontMetrics(g.getFont());
        int hgt = heightTotal - (heightTotal - metrics.getAscent()) / 2;
        int adv = metrics.stringWidth(string);
        g.drawString(string, x, hgt);
    }

    @Override
    public void componentResized(ComponentEvent e) {
        // Repaints right away so the column count and centers recomputed here are drawn.
        MachineTableColumns.setAvailableWidth(getWidth());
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

    /**
     * ###############
     * ## Functions for Painting Columns ##
     * ###############
     */
    @Override
    public void paintIP(Graphics g, int width, int height) {
        // Subtracting half the column width turns the center into the column's left edge, where
        // the title starts.
        drawText(g, Language.get("IP"), width + MachineTableColumns.ipCenter - MachineTableColumns.IP_WIDTH / 2,
                height);
    }

    @Override
    public void paintWANIP(Graphics g, int width, int height) {
        drawText(g, Language.get("WAN"), width + MachineTableColumns.wanIpCenter - MachineTableColumns.WANIP_WIDTH / 2,
                height);
    }

    @Override
    public void paintHostname(Graphics g, int width, int height) {
        drawText(g, Language.get("HOSTNAME"),
                width + MachineTableColumns.hostnameCenter - MachineTableColumns.HOSTNAME_WIDTH / 2, height);
    }

    @Override
    public void paintUsername(Graphics g, int width, int height) {
        drawText(g, Language.get("USERNAME"),
                width + MachineTableColumns.usernameCenter - MachineTableColumns.USERNAME_WIDTH / 2, height);
    }

    @Override
    public void paintGraphs(Graphics g, int width, int height) {
        // Memory and CPU each get their own title, centered over their graph.
        drawTextCentered(g, Language.get("MEMORY_ABBREV"), width + MachineTableColumns.memCenter, height);
        drawTextCentered(g, Language.get("CPU_ABBREV"), width + MachineTableColumns.cpuCenter, height);
    }

    @Override
    public void paintOS(Graphics g, int width, int height, boolean isSelected) {
        drawTextCentered(g, Language.get("OPERATING_SYSTEM_ABBREV"), width + MachineTableColumns.osCenter, height);
    }

    @Override
    public void paintStatus(Graphics g, int width, int height) {
        drawTextCentered(g, Language.get("STATUS"), width + MachineTableColumns.statusCenter, height);
    }

    @Override
    public void paintMachineName(Graphics g, int width, int height) {
        // The name title is always drawn 5 pixels from the left, unscaled.
        drawText(g, Language.get("MACHINE_NAME"), 5, height);
    }

    @Override
    public void paintAlert(Graphics g, int width, int height) {
        drawTextCentered(g, Language.get("ALERTS"), width + MachineTableColumns.alertsCenter, height);
    }
}
