/*
 * Draws the alert table's column header and keeps the shared AlertTableColumns layout in step with
 * its own width. Resizing and painting both pass the current width to setAvailableWidth before
 * titles are drawn, so the header decides how many columns every row shows. Titles go through the
 * same callPaintMethods dispatch and center offsets as the row renderer, so each title sits over
 * its column.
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

@SuppressWarnings("serial")
public class AlertTableHeader extends JPanel implements ComponentListener,AlertTableColumns.AlertColumnPainter{

	public AlertTableHeader(){
		super();
		// A one-pixel bottom line separates the header from the rows.
		setBorder(SHBorderFactory.createMatteBorder(0,0,1,0,AccessStyle.GROUP_TITLE_BORDER_TOP));
		addComponentListener(this);
	}
	
	@Override
	public Dimension getPreferredSize() {
		Dimension size=super.getPreferredSize();
		// The height is fixed at a scaled 20 pixels whatever the content asks for.
		size.height=QuaneVikLookAndFeel.scale(20);
		return size;
	}
	
	@Override
	public void paintComponent(Graphics g) {
		// Updating the layout first makes the titles drawn below match the current column count.
		AlertTableColumns.setAvailableWidth(getWidth());
		super.paintComponent(g);
		Graphics2D g2d=(Graphics2D)g;
		g2d.setRenderingHint(RenderingHints.KEY_ANTIALIASING,RenderingHints.VALUE_ANTIALIAS_ON);
		g2d.setRenderingHint(RenderingHints.KEY_RENDERING,RenderingHints.VALUE_RENDER_QUALITY);
		g2d.setFont(AccessStyle.HEADER_TITLE_FONT);
		g2d.setColor(AccessStyle.HEADER_TITLE_COLOR);
		int width=super.getWidth();
		int height=super.getHeight();
		AlertTableColumns.callPaintMethods(g, width, height, this);
	}
	
	private void drawTextCentered(Graphics g, String string,int memCenter,int heightTotal){
		FontMetrics metrics = g.getFontMetrics(g.getFont());
		// Centers the ascent vertically: with height 20 and ascent 12 the baseline is at
		// 20-(8/2)=16.
		int hgt = heightTotal-(heightTotal-metrics.getAscent())/2;
		int adv = metrics.stringWidth(string);
		// Shifting left by half the text width centers the title on memCenter.
		g.drawString(string, memCenter-adv/2, hgt);
	}
	
	private void drawText(Graphics g, String string,int x,int heightTotal){
		FontMetrics metrics = g.getFontMetrics(g.getFont());
		int hgt = heightTotal-(heightTotal-metrics.getAscent())/2;
		metrics.stringWidth(string);
		g.drawString(string, x, hgt);
	}
	

	@Override
	public void componentResized(ComponentEvent e) {
		// The repaint is needed because a new width can change the column count and so which
		// titles appear.
		AlertTableColumns.setAvailableWidth(getWidth());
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
	public void paintStatus(Graphics g, int col_width, int row_height) {
		drawTextCentered(g, Language.get("TRIGGERED"), col_width+AlertTableColumns.statusCenter, row_height);
	}

	@Override
	public void paintMachines(Graphics g, int col_width, int row_height) {
		drawTextCentered(g, Language.get("ALERT_ALERTED"), col_width+AlertTableColumns.machinesCenter, row_height);
	}

	@Override
	public void paintAlertName(Graphics g, int col_width, int row_height) {
		// The name title is left-aligned at a fixed x of 5 rather than centered.
		drawText(g, Language.get("ALERT_NAME"), 5, row_height);
	}

	
}
