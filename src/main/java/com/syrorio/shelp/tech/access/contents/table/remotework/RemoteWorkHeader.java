/*
 * Paints a fixed-height header panel whose column titles follow the layout in RemoteWorkColumns.
 * On each paint and resize it passes its own width to RemoteWorkColumns.setAvailableWidth, then
 * hands itself to callPaintMethods, which calls back the paint methods here for each visible
 * column. Each of those turns a center offset plus the width into a clipped band and draws a
 * localized title, either left-aligned or centered. setSortingSelection records which column index
 * is sorted and in which direction, and that column's title gets a sort arrow.
 */
package com.syrorio.shelp.tech.access.contents.table.remotework;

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

@SuppressWarnings("serial")
public class RemoteWorkHeader extends JPanel implements RemoteWorkColumns.RemoteWorkColumnPainter, ComponentListener  {
	private final Icon ascendingIcon;
	/**
	 * Its width sizes the arrow slot in both draw methods, whichever direction is sorted.
	 */
	private final Icon descendingIcon;
	/**
	 * Column index in RemoteWorkColumns numbering; -1 matches no column, so no arrow is drawn.
	 */
	private int sortColumn = -1;
	private boolean sortAscending;

	public RemoteWorkHeader() {
		setBorder(SHBorderFactory.createMatteBorder(0, 0, 1, 0, AccessStyle.GROUP_TITLE_BORDER_TOP));
		addComponentListener(this);
		this.ascendingIcon = UIManager.getIcon("Table.ascendingSortIcon", getLocale());
		this.descendingIcon = UIManager.getIcon("Table.descendingSortIcon", getLocale());		
	}
	
	@Override
	public Dimension getPreferredSize() {
		Dimension size = super.getPreferredSize();
		// Height is fixed at a scaled 20 pixels; the width comes from the enclosing layout.
		size.height = QuaneVikLookAndFeel.scale(20);
		return size;
	}

	@Override
	public void paintComponent(Graphics g) {
		// Layout is refreshed before painting so the centers match the current width; an unchanged
		// width costs only a comparison.
		RemoteWorkColumns.setAvailableWidth(getWidth());
		super.paintComponent(g);
		Graphics2D g2d = (Graphics2D)g;
		
		g2d.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
		g2d.setRenderingHint(RenderingHints.KEY_RENDERING, RenderingHints.VALUE_RENDER_QUALITY);
		g2d.setFont(AccessStyle.HEADER_TITLE_FONT);
		g2d.setColor(AccessStyle.HEADER_TITLE_COLOR);
		
		int width = super.getWidth();
		int height = super.getHeight();
		
		// isSelected is false because the header has no selection state.
		RemoteWorkColumns.callPaintMethods(g,width,height,this, false);
		
	}
	
	private void drawTextCentered(Graphics g, String string, int centerX, int heightTotal, int width, boolean drawArrow) {
		// The clip is narrowed to the column band so long titles cannot bleed into neighbours, and
		// the finally restores the caller's clip.
		Shape s = g.getClip();
		try {
			int startX = centerX - width / 2;
			g.setClip(startX, 0, width, heightTotal);
			FontMetrics metrics = g.getFontMetrics(g.getFont());
			// Placing the baseline half the max ascent below the middle roughly centers the text
			// vertically.
			int hgt = heightTotal / 2 + metrics.getMaxAscent() / 2;
			int adv = metrics.stringWidth(string);
			int xTextPos = centerX - adv / 2;
			boolean drawText = true;
			
			// The arrow slot is the icon width plus a scaled 3-pixel gap. Example: centerX 100,
			// text width 40 and arrowWidth 16 put the arrow at 72 and the text at 88, so the pair
			// spans 72..128 and stays centered.
			if (drawArrow) {
				int arrowWidth = descendingIcon.getIconWidth() + QuaneVikLookAndFeel.scale(3);
				if (arrowWidth + adv > width) {
					// Can't fit both arrow and text, so only the arrow is drawn, centered
					drawText = false;
					// Zeroing adv collapses the arrow x below to centerX - arrowWidth/2.
					adv = 0;
				} else {
					// We don't need to shift the text into the available width when we're centered because we're not
					// shifting the icon as that will create empty space on the right of the text which is still going to be
					// within the width of the column
					xTextPos = centerX - adv / 2 + arrowWidth /2;
				}
				
				drawArrow(g, centerX - adv / 2 - arrowWidth/2);
			}
			if (drawText) g.drawString(string, xTextPos, hgt);
		} finally {
			g.setClip(s);
		}
	}

	private void drawText(Graphics g, String string, int x, int heightTotal, int width, boolean drawArrow) {
		Shape s = g.getClip();
		try {
			g.setClip(x, 0, width, heightTotal);
			FontMetrics metrics = g.getFontMetrics(g.getFont());
			int hgt = heightTotal / 2 + metrics.getMaxAscent() / 2;
			int adv = metrics.stringWidth(string);
			int xTextPos = x;
			boolean drawText = true;
			
			if (drawArrow) {
				int arrowWidth = descendingIcon.getIconWidth() + QuaneVikLookAndFeel.scale(3);
				if (arrowWidth + adv > width) {
					// Can't fit both arrow and text
					drawText = false;
				} else {
					// Shift the text right of the arrow
					xTextPos += arrowWidth;
				}
				
				// The arrow always sits at the column's left edge, whether or not the text fits
				// beside it.
				drawArrow(g, x);				
			}
			if (drawText) g.drawString(string, xTextPos, hgt);
		} finally {
			g.setClip(s);
		}
	}

	@Override
	public void componentResized(ComponentEvent e) {
		// Recomputes the shared layout on resize so the next paint sees the new column count.
		RemoteWorkColumns.setAvailableWidth(getWidth());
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
		// The left edge is the width plus the center offset, minus half the column width.
		drawText(g, Language.get("IP"), width + RemoteWorkColumns.ipCenter-RemoteWorkColumns.IP_WIDTH/2, height, RemoteWorkColumns.IP_WIDTH, sortColumn == 7);
	}

	@Override
	public void paintWANIP(Graphics g, int width, int height) {
		drawText(g, Language.get("WAN"), width + RemoteWorkColumns.wanIpCenter-RemoteWorkColumns.WANIP_WIDTH/2, height, RemoteWorkColumns.WANIP_WIDTH, sortColumn == 8);
	}
	
	@Override
	public void paintHostname(Graphics g, int width, int height) {
		drawText(g, Language.get("HOSTNAME"), width + RemoteWorkColumns.hostnameCenter-RemoteWorkColumns.HOSTNAME_WIDTH/2, height, RemoteWorkColumns.HOSTNAME_WIDTH, sortColumn == 6);
	}

	@Override
	public void paintUsername(Graphics g, int width, int height) {
	}

	@Override
	public void paintLastAccessed(Graphics g, int width, int height) {
		drawText(g, Language.get("RA_LAST_ACCESSED"), width + RemoteWorkColumns.lastAccessedCenter-RemoteWorkColumns.LAST_ACCESSED_WIDTH/2, height, RemoteWorkColumns.LAST_ACCESSED_WIDTH, sortColumn == 5);
	}

	@Override
	public void paintEmail(Graphics g, int width, int height, boolean isSelected) {
		drawText(g, Language.get("EMAIL_ADDRESS"), width + RemoteWorkColumns.emailCenter-RemoteWorkColumns.EMAIL_WIDTH/2, height, RemoteWorkColumns.EMAIL_WIDTH, sortColumn == 4);		
	}

	@Override
	public void paintOS(Graphics g, int width, int height, boolean isSelected) {
		drawTextCentered(g, Language.get("OPERATING_SYSTEM_ABBREV"), width + RemoteWorkColumns.osCenter, height, RemoteWorkColumns.OS_WIDTH, sortColumn == 3);		
	}

	@Override
	public void paintStatus(Graphics g, int width, int height) {
		drawTextCentered(g, Language.get("STATUS"), width + RemoteWorkColumns.statusCenter, height, RemoteWorkColumns.STATUS_ICON_WIDTH, sortColumn == 2);		
	}

	@Override
	public void paintMachineName(Graphics g, int width, int height) {
		// The name column takes everything left of the visible metric columns.
		width = width - RemoteWorkColumns.getNameColumnWidth();
		int x = 0;
		// A scaled 5-pixel indent is used unless the name column is sorted, in which case the
		// arrow starts at 0.
		if (sortColumn != 0) x = QuaneVikLookAndFeel.scale(5);
		drawText(g, Language.get("MACHINE_NAME"), x, height, width, sortColumn == 0);		
	}

	private void drawArrow(Graphics g, int x) {
        Icon icon;
        if (sortAscending) {
            icon = UIManager.getIcon("Table.ascendingSortIcon", getLocale());
        } else {
            icon = UIManager.getIcon("Table.descendingSortIcon", getLocale());
        }
		// The color is restored because paintIcon may change it on the shared Graphics.
		Color c = g.getColor();
		try {
			// Centers the icon vertically on the panel height.
			icon.paintIcon(this, g, x, getHeight()/2 - icon.getIconHeight()/2);
		} finally {
			g.setColor(c);
		}
	}

	@Override
	public void paintAlert(Graphics g, int width, int height) {
		drawTextCentered(g, Language.get("ALERTS"), width + RemoteWorkColumns.alertsCenter, height, RemoteWorkColumns.ALERTS_ICON_WIDTH, sortColumn == 1);
	}

	/**
	 * column uses the indices of RemoteWorkColumns.getColumnAtX; repaint shows the new arrow.
	 */
	public void setSortingSelection(int column, boolean ascending) {
		sortColumn = column;
		sortAscending = ascending;
		repaint();
	}

}
