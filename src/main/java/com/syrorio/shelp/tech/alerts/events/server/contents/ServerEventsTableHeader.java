/*
 * Draws the column titles above the server-event groups and recalculates the shared column layout
 * from its own width. On each paint and resize it passes its width to ServerEventsTableColumns,
 * which then calls back into the painter methods for the columns that fit. Titles are drawn
 * vertically centred with antialiasing on, either from a fixed left inset or centred on a point.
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

public class ServerEventsTableHeader extends JPanel implements ComponentListener, ServerEventsTableColumns.ServerEventsColumnPainter {

	public ServerEventsTableHeader() {
		setBorder(SHBorderFactory.createMatteBorder(0, 0, 1, 0, AccessStyle.GROUP_TITLE_BORDER_TOP));
		addComponentListener(this);
	}

	@Override
	public Dimension getPreferredSize() {
		Dimension size = super.getPreferredSize();
		// Only the height is fixed, at 20 scaled units, and the width comes from the layout.
		size.height = QuaneVikLookAndFeel.scale(20);
		return size;
	}

	public void paintComponent(Graphics g) {
		// The width is updated before painting so the column count matches the current size.
		ServerEventsTableColumns.setAvailableWidth(getWidth());

		super.paintComponent(g);
		Graphics2D g2d = (Graphics2D) g;
		g2d.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
		g2d.setRenderingHint(RenderingHints.KEY_RENDERING, RenderingHints.VALUE_RENDER_QUALITY);
		g2d.setFont(AccessStyle.HEADER_TITLE_FONT);
		g2d.setColor(AccessStyle.HEADER_TITLE_COLOR);
		final int width = super.getWidth();
		final int height = super.getHeight();
		
		ServerEventsTableColumns.callPaintMethods(g, width, height, this);		
	}

	private void drawTextCentered(Graphics g, String string, int memCenter, int heightTotal) {
		FontMetrics metrics = g.getFontMetrics(g.getFont());

		// The baseline centres the text's ascent vertically; for height 20 and ascent 12 it is 20
		// - 4 = 16.
		int hgt = heightTotal - (heightTotal - metrics.getAscent()) / 2;
		int adv = metrics.stringWidth(string);

		// The x position is moved left by half the text width so the text is centred on memCenter.
		g.drawString(string, memCenter - (adv / 2), hgt);
	}

	private void drawText(Graphics g, String string, int x, int heightTotal) {
		FontMetrics metrics = g.getFontMetrics(g.getFont());

		int hgt = heightTotal - (heightTotal - metrics.getAscent()) / 2;
		int adv = metrics.stringWidth(string);

		g.drawString(string, x, hgt);
	}

	
	@Override
	public void componentResized(ComponentEvent e) {
		// After a resize the layout is recalculated and a repaint is requested so the columns
		// shown follow the new width.
		ServerEventsTableColumns.setAvailableWidth(getWidth());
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
	public void paintStatus(Graphics g, int width, int height) {
		// statusCenter is negative, so adding it to the width places the title just to the left of
		// the right edge.
		drawTextCentered(g, Language.get("STATUS"), width+ServerEventsTableColumns.statusCenter, height);
	}

	@Override
	public void paintAlertName(Graphics g, int width, int height) {
		// The name title is always drawn 5 pixels from the left edge.
		drawText(g, Language.get("ALERT_NAME"), 5, height);
	}

	@Override
	public void paintPreviousTriggerTime(Graphics g, int width, int height) {		
	}

	@Override
	public void paintDuration(Graphics g, int width, int height) {
	}
}
