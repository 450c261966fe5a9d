/*
 * Paints the column titles of the sessions table in a single panel instead of a table header. On
 * each paint it reports its width to SessionTableColumns and hands itself to
 * SessionTableColumns.callPaintMethods, which calls back the column paint methods here. Each of
 * those places its localized title using the centre and width values from SessionTableColumns,
 * offset by the width it receives. The column passed to setSortingSelection gets a sort arrow
 * before its title, and the title is dropped when arrow and text do not both fit.
 */
package com.syrorio.shelp.tech.access.contents.table.sessions;

import com.syrorio.shelp.common.Language;
import com.syrorio.shelp.tech.access.AccessStyle;
import com.syrorio.shelp.tech.access.contents.table.MachineTableColumns;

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

public class SessionsTableHeader extends JPanel implements ComponentListener, SessionTableColumns.SessionColumnPainter
{
	private int sortColumn = -1;
	private boolean sortAscending;
	private final Icon ascendingIcon;
	private final Icon descendingIcon;

	public SessionsTableHeader()
	{		
		setBorder(SHBorderFactory.createMatteBorder(0, 0, 1, 0, AccessStyle.GROUP_TITLE_BORDER_TOP));
		addComponentListener(this);
		
		// These fields are read only for the arrow's width; drawArrow looks the icons up again
		// each time it paints.
		ascendingIcon = DefaultLookup.getIcon(this, ui, "Table.ascendingSortIcon");
		descendingIcon = DefaultLookup.getIcon(this, ui, "Table.descendingSortIcon");
	}
	
	@Override
	public Dimension getPreferredSize()
	{
		Dimension size = super.getPreferredSize();
		// Height is fixed at a scaled 20 pixels, whatever the preferred height of the contents.
		size.height = QuaneVikLookAndFeel.scale(20);
		return size;
	}
	
	@Override
	public void paintComponent(Graphics g)
	{
		// Width is pushed before painting so column positions reflect the current size.
		SessionTableColumns.setAvailableWidth(getWidth());
		super.paintComponent(g);
		
		Graphics2D g2d = (Graphics2D) g;
		g2d.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);		
		g2d.setRenderingHint(RenderingHints.KEY_RENDERING, RenderingHints.VALUE_RENDER_QUALITY);
		g2d.setFont(AccessStyle.HEADER_TITLE_FONT);
		g2d.setColor(AccessStyle.HEADER_TITLE_COLOR);
		
		int width = super.getWidth();
		int height = super.getHeight();
		
		SessionTableColumns.callPaintMethods(g, width, height, this, false, true);
	}
	
	/**
	 * Clips to the column and centres within it; the baseline at half the height plus half the max
	 * ascent roughly centres the text vertically. With an arrow, arrow and text are centred as one
	 * block: for centerX 100, text width 40 and arrowWidth 16, the arrow starts at 72 and the text
	 * at 88, spanning 72 to 128. If they don't fit, adv becomes 0 and the arrow alone is centred
	 * at 92.
	 */
	private void drawTextCentered(Graphics g, String string, int centerX, int heightTotal, int width, boolean drawArrow)
	{
		Shape s = g.getClip();
		try
		{	
			int startX = centerX - width/2;
			g.setClip(startX, 0, width, heightTotal);
			FontMetrics metrics = g.getFontMetrics(g.getFont());
			
			int hgt = heightTotal/2 + metrics.getMaxAscent()/2;
			int adv = metrics.stringWidth(string);
			int xTextPos = centerX - adv/2;
			
			boolean drawText = true;
			if (drawArrow)
			{
				int arrowWidth = descendingIcon.getIconWidth() + QuaneVikLookAndFeel.scale(3);
				if (arrowWidth + adv>width)
				{
					drawText = false;
					adv = 0; //No text, no width
				}
				else
					xTextPos = centerX - adv/2 + arrowWidth/2;
				
				drawArrow(g, centerX - adv/2 - arrowWidth/2);
			}
			
			if (drawText)
				g.drawString(string, xTextPos, hgt);
		}
		finally
		{
			// The caller's clip is restored even if painting throws.
			g.setClip(s);
		}
	}
	
	/**
	 * Left-aligned variant: the arrow sits at x and the text moves right by the arrow width;
	 * without room for both, only the arrow is drawn.
	 */
	private void drawText(Graphics g, String string, int x, int heightTotal, int width, boolean drawArrow)
	{
		Shape s = g.getClip();
		
		try
		{	
			g.setClip(x, 0, width, heightTotal);
			FontMetrics metrics = g.getFontMetrics(g.getFont());
			
			int hgt = heightTotal/2 + metrics.getMaxAscent()/2;
			int adv = metrics.stringWidth(string);
			int xTextPos = x;
			
			boolean drawText = true;
			if (drawArrow)
			{
				int arrowWidth = descendingIcon.getIconWidth() + QuaneVikLookAndFeel.scale(3);
				if (arrowWidth + adv>width)
					drawText = false;
				else
					xTextPos += arrowWidth;
				drawArrow(g, x);
			}
			
			if (drawText)
				g.drawString(string, xTextPos, hgt);
		}
		finally
		{
			g.setClip(s);
		}
	}

	@Override
	public void componentResized(ComponentEvent e)
	{
		// Keeps the shared column layout in step with the new width before repainting.
		SessionTableColumns.setAvailableWidth(getWidth());
		repaint();
	}

	@Override
	public void componentMoved(ComponentEvent e)
	{
	}

	@Override
	public void componentShown(ComponentEvent e)
	{
	}

	@Override
	public void componentHidden(ComponentEvent e)
	{
	}

	@Override
	public void paintIP(Graphics g, int width, int height)
	{
		// Each column's left edge is its centre minus half its width, offset by the width
		// argument; the last argument turns on the arrow when this column's number is the sort
		// column.
		drawText(g, Language.get("IP"), width + SessionTableColumns.ipCenter - SessionTableColumns.IP_WIDTH/2, height, SessionTableColumns.IP_WIDTH, sortColumn==7);
	}

	@Override
	public void paintWANIP(Graphics g, int width, int height)
	{
		drawText(g, Language.get("WAN"), width + SessionTableColumns.wanIpCenter - SessionTableColumns.WANIP_WIDTH/2, height, SessionTableColumns.WANIP_WIDTH, sortColumn==8);
	}

	@Override
	public void paintHostname(Graphics g, int width, int height)
	{
		drawText(g, Language.get("HOSTNAME"), width + SessionTableColumns.hostnameCenter - SessionTableColumns.HOSTNAME_WIDTH/2, height, SessionTableColumns.HOSTNAME_WIDTH, sortColumn==6);
	}

	@Override
	public void paintUsername(Graphics g, int width, int height)
	{
		drawText(g, Language.get("USERNAME"), width + SessionTableColumns.usernameCenter - SessionTableColumns.USERNAME_WIDTH/2, height, SessionTableColumns.USERNAME_WIDTH, sortColumn==5);
	}

	@Override
	public void paintDuration(Graphics g, int width, int height)
	{
		drawText(g, Language.get("DURATION"), width + SessionTableColumns.durationCenter - SessionTableColumns.DURATION_WIDTH/2, height, SessionTableColumns.DURATION_WIDTH, sortColumn==3);
	}

	@Override
	public void paintOS(Graphics g, int width, int height, boolean isSelected)
	{
		drawTextCentered(g, Language.get("OPERATING_SYSTEM_ABBREV"), width + SessionTableColumns.osCenter, height, SessionTableColumns.OS_WIDTH, sortColumn==4);
	}

	@Override
	public void paintStatus(Graphics g, int width, int height)
	{
		drawTextCentered(g, Language.get("STATUS"), width + SessionTableColumns.statusCenter, height, SessionTableColumns.STATUS_ICON_WIDTH, sortColumn==1);
	}

	@Override
	public void paintMachineName(Graphics g, int width, int height)
	{
		// The machine-name title spans from the left edge to the width argument minus the name
		// column width; unsorted it gets a scaled 5-pixel inset, sorted it starts at 0 so the
		// arrow sits at the edge.
		int col0Width = width - MachineTableColumns.getNameColumnWidth();
		int x = sortColumn==0? 0 : QuaneVikLookAndFeel.scale(5);
		drawText(g, Language.get("MACHINE_NAME"), x, height, col0Width, sortColumn==0);
	}

	@Override
	public void paintTechnician(Graphics g, int width, int height)
	{
		drawText(g, Language.get("TECHNICIAN"), width + SessionTableColumns.technicianCenter - SessionTableColumns.TECHNICIAN_WIDTH/2, height, SessionTableColumns.TECHNICIAN_WIDTH, sortColumn==2);
	}

	/**
	 * The terminate column has no header title.
	 */
	@Override
	public void paintTerminate(Graphics g, int width, int height, boolean isSelected)
	{
	}
	
	private void drawArrow(Graphics g, int x)
	{
		Icon icon;
		if (sortAscending)
			icon = DefaultLookup.getIcon(this, ui, "Table.ascendingSortIcon");
		else 
			icon = DefaultLookup.getIcon(this, ui, "Table.descendingSortIcon");
		
	    Color c = g.getColor();
	    try
	    {
	    	icon.paintIcon(this, g, x, getHeight()/2 - icon.getIconHeight()/2);
	    }
	    finally
	    {
	    	g.setColor(c);
	    }
	}

	/**
	 * The initial -1 matches no column, so no arrow is drawn until a sort column is set.
	 */
	public void setSortingSelection(int column, boolean ascending)
	{
		sortColumn = column;
		sortAscending = ascending;		
		repaint();
	}
}
