/*
 * Paints the fixed-height header strip above the alert tables, drawing the localized titles for
 * the name, triggered and alerted columns. Before each paint and on every resize, it feeds its
 * current width into the static AlertTableColumns layout. That layout's callPaintMethods then
 * calls back into the three paint methods here with the width and height. The triggered and
 * alerted titles are centred on offsets added to the full width, so they are placed relative to
 * the right edge, while the name title stays 5 pixels from the left.
 */
package com.syrorio.shelp.tech.alerts.alerts.contents.table;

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

public class AlertTableHeader
        extends JPanel
        implements AlertTableColumns.AlertColumnPainter, ComponentListener {

    public AlertTableHeader() {
        // A one-pixel bottom rule separates the header from the rows below.
        setBorder(SHBorderFactory.createMatteBorder(0, 0, 1, 0, AccessStyle.GROUP_TITLE_BORDER_TOP));
        addComponentListener(this);
    }

    public Dimension getPreferredSize() {
        Dimension size = super.getPreferredSize();
        // Height is fixed at 20, scaled by the look and feel. Width stays whatever the panel
        // computes.
        size.height = QuaneVikLookAndFeel.scale(20);
        return size;
    }

    public void paintComponent(Graphics g) {
        // Column positions must be current before titles are placed, because AlertTableColumns
        // holds them as shared static state.
        AlertTableColumns.setAvailableWidth(getWidth());

        super.paintComponent(g);

        Graphics2D g2d = (Graphics2D) g;
        g2d.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
        g2d.setRenderingHint(RenderingHints.KEY_RENDERING, RenderingHints.VALUE_RENDER_QUALITY);
        g2d.setFont(AccessStyle.HEADER_TITLE_FONT);
        g2d.setColor(AccessStyle.HEADER_TITLE_COLOR);

        int width = super.getWidth();
        int height = super.getHeight();

        AlertTableColumns.callPaintMethods(g, width, height, this);
    }

    private void drawTextCentered(Graphics g, String string, int memCenter, int heightTotal) {

        FontMetrics metrics = g.getFontMetrics(g.getFont());
        // The baseline centres the font ascent vertically. With height 20 and ascent 12, the
        // baseline is 20 - (20 - 12) / 2 = 16.
        int hgt = heightTotal - (heightTotal - metrics.getAscent()) / 2;
        int adv = metrics.stringWidth(string);
        // The text starts half its width left of the centre, so a 40-pixel title centred at 100
        // begins at 80.
        g.drawString(string, memCenter - adv / 2, hgt);
    }

    private void drawText(Graphics g, String string, int x, int heightTotal) {
        FontMetrics metrics = g.getFontMetrics(g.getFont());
        int hgt = heightTotal - (heightTotal - metrics.getAscent()) / 2;
        int adv = metrics.stringWidth(string);
        g.drawString(string, x, hgt);
    }

    public void componentResized(ComponentEvent e) {
        // Width is pushed to the layout here too, so the columns follow a resize before the
        // repaint runs.
        AlertTableColumns.setAvailableWidth(getWidth());
        repaint();
    }

    public void componentMoved(ComponentEvent e) {
    }

    public void componentShown(ComponentEvent e) {
    }

    public void componentHidden(ComponentEvent e) {
    }

    public void paintStatus(Graphics g, int width, int height) {
        drawTextCentered(g, Language.get("TRIGGERED"), width + AlertTableColumns.statusCenter, height);
    }

    public void paintMachines(Graphics g, int width, int height) {
        drawTextCentered(g, Language.get("ALERT_ALERTED"), width + AlertTableColumns.machinesCenter, height);
    }

    public void paintAlertName(Graphics g, int width, int height) {
        drawText(g, Language.get("ALERT_NAME"), 5, height);
    }
}
