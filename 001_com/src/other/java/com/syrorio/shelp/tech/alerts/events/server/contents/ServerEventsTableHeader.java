/*
 * Panel used as the column header above the server events tables. It paints the localized status
 * and alert-name titles in the columns that ServerEventsTableColumns allows. On each resize and
 * each paint it passes its own width to that shared static state, so the column count follows the
 * header's width.
 */
package com.syrorio.shelp.tech.alerts.events.server.contents;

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

public class ServerEventsTableHeader extends JPanel implements ServerEventsTableColumns.ServerEventsColumnPainter, ComponentListener {

	public ServerEventsTableHeader() {
		setBorder(SHBorderFactory.createMatteBorder(0, 0, 1, 0, AccessStyle.GROUP_TITLE_BORDER_TOP));
		addComponentListener(this);
	}

	@Override public Dimension getPreferredSize() {
		Dimension size = super.getPreferredSize();
		// Height is fixed at 20 scaled by the look and feel; the width comes from the superclass.
		size.height = QuaneVikLookAndFeel.scale(20);
		return size;
	}

	@Override
	public void paintComponent(Graphics g) {
		// The column count is updated before painting, so callPaintMethods sees the count for the
		// current width.
		ServerEventsTableColumns.setAvailableWidth(getWidth());
		super.paintComponent(g);
		Graphics2D g2d = (Graphics2D) g;
		g2d.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
		g2d.setRenderingHint(RenderingHints.KEY_RENDERING, RenderingHints.VALUE_RENDER_QUALITY);
		g2d.setFont(AccessStyle.HEADER_TITLE_FONT);
		g2d.setColor(AccessStyle.HEADER_TITLE_COLOR);
		int width = super.getWidth();
		int height = super.getHeight();
		ServerEventsTableColumns.callPaintMethods(g, width, height, this);
	}

	private void drawTextCentered(Graphics g, String string, int memCenter, int heightTotal) {
		FontMetrics metrics = g.getFontMetrics(g.getFont());
		// The baseline centres the font ascent vertically. For example, height 20 and ascent 12
		// give 20 - 4 = 16.
		int hgt = heightTotal - (heightTotal - metrics.getAscent()) / 2;
		int adv = metrics.stringWidth(string);
		// The text is centred horizontally on memCenter by shifting it left by half its advance.
		g.drawString(string, memCenter - (adv / 2), hgt);
	}

	private void drawText(Graphics g, String string, int x, int heightTotal) {
		FontMetrics metrics = g.getFontMetrics(g.getFont());
		int hgt = heightTotal - (heightTotal - metrics.getAscent()) / 2;
		metrics.stringWidth(string);
		g.drawString(string, x, hgt);
	}

	@Override
	public void componentResized(ComponentEvent e) { 
		// The column count is recomputed for the new width, and then a repaint is requested to
		// show it.
		ServerEventsTableColumns.setAvailableWidth(getWidth());
		repaint();
	}

	@Override public void componentMoved(ComponentEvent e) { }
	@Override public void componentShown(ComponentEvent e) { }
	@Override public void componentHidden(ComponentEvent e) { }

	@Override
	public void paintStatus(Graphics g, int width, int height) {
		// statusCenter is negative, so the title is centred left of the right edge, over the
		// status icons.
		drawTextCentered(g, Language.get("STATUS"), width + ServerEventsTableColumns.statusCenter, height);
	}

	@Override
	public void paintAlertName(Graphics g, int width, int height) {
		// The name title starts 5 pixels from the left edge.
		drawText(g, Language.get("ALERT_NAME"), 5, height);
	}
}
