/*
 * Renders server event rows: the label shows the event name after a leading space, with the icon
 * from the event's UI metadata. paint draws the label only up to its preferred width, fills the
 * rest of the row with the background, passes the remaining columns to
 * ServerEventsTableColumns.callPaintMethods with this renderer as the painter, and then reports
 * the event to the group list. The alert field holds the value from the latest
 * getTableCellRendererComponent call, so paint relies on Swing configuring the renderer for a cell
 * before painting it.
 */
package com.syrorio.shelp.tech.alerts.events.server.contents;

import com.syrorio.shelp.proxy.types.ServerEvent;
import com.syrorio.shelp.tech.access.AccessStyle;
import com.syrorio.shelp.tech.access.MachineUIMetadata;

import java.awt.Component;
import java.awt.Dimension;
import java.awt.FontMetrics;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.Rectangle;
import java.awt.RenderingHints;
import java.awt.Shape;

import javax.swing.JLabel;
import javax.swing.JTable;
import javax.swing.UIManager;
import javax.swing.table.DefaultTableCellRenderer;

public class ServerEventsTableRenderer extends DefaultTableCellRenderer implements ServerEventsTableColumns.ServerEventsColumnPainter
{
	private ServerEvent alert;

	private ServerEventsGroupPanel tableGroupPanel;


	public ServerEventsTableRenderer(ServerEventsGroupPanel tableGroupPanel)
	{
		this.tableGroupPanel = tableGroupPanel;
	}

	public Component getTableCellRendererComponent(JTable table, Object value,
			boolean isSelected, boolean hasFocus, int row, int column)
	{
		final JLabel label = (JLabel) super.getTableCellRendererComponent(
			table, value, isSelected, hasFocus, row, column);

		if (isSelected){
			label.setForeground(
				UIManager.getColor("Table.selectionForeground"));
		}
		else{
			label.setForeground(UIManager.getColor("Table.foreground"));			
		}

		// value must be a ServerEvent or null, otherwise the cast throws.
		alert = (ServerEvent) value;

		if (alert == null)
		{
			label.setText(" "); // so that it is selectable [empty string wont cut it]
			label.setIcon(null);
		}
		else
		{
			if (alert.getName() != null){
				label.setText(" " + alert.getName().getName());			
			}
			else{
				label.setText(" ");
			}
			
			Object uiMetadata = alert.getUIMetadata();
			if (uiMetadata != null){
				// Any non-null metadata is cast to MachineUIMetadata.
				label.setIcon(((MachineUIMetadata) uiMetadata).getIcon());
			}
			else{
				label.setIcon(null);
			}
				
		}
		return label;
	}

	/**
	 * Width is the current width minus the total column width, e.g. 400 - 150 = 250; -1 means no
	 * column width is known, so the default size is kept.
	 */
	public Dimension getPreferredSize()
	{
		Dimension dim = super.getPreferredSize();
	
		if (ServerEventsTableColumns.getColumnsWidth() == -1){
			return dim;
		}
			
		dim.width = getWidth() - ServerEventsTableColumns.getColumnsWidth();
		return dim;
	}

	public void paint(Graphics g)
	{
		Graphics2D g2d = (Graphics2D) g;
		g2d.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);

		// keep the label from painting over the extra columns
		int width = super.getWidth();
		int height = super.getHeight();
		Dimension prefSize = getPreferredSize();
		// The width is shrunk before super.paint so the label draws only in its own area, then
		// restored so the fill and the column painters get the full width.
		setSize(prefSize.width, height);

		// draw the label up to its preferred width
		super.paint(g);

		// draw rest of column filling rest of area
		setSize(width, height);
		g.setColor(getBackground());
		g.fillRect(prefSize.width, 0, width - prefSize.width, height);
		g.setColor(getForeground());
		g.setFont(AccessStyle.MACHINE_TABLE_FONT);

		ServerEventsTableColumns.callPaintMethods(g, width, height, this);
		// Reports the event from the latest getTableCellRendererComponent call.
		tableGroupPanel.getGroupsList().justPainted(alert);
	}

	/**
	 * Draws text in a column whose center is width + centerX, starting at its left edge; e.g.
	 * width 400, centerX -60 and columnWidth 100 give a column from x 290 to 390. The baseline is
	 * height / 2 + descent + 1, so height 20 with descent 4 gives 15.
	 */
	private void paintText(Graphics g, String text, int width, int height, int centerX, 
			int columnWidth)
	{
		if (text == null){
			return;
		}

		FontMetrics fm = g.getFontMetrics();
		int baseTextLine = height / 2 + fm.getDescent() + 1;


		Shape currentClip = g.getClip();
		Rectangle bounds = currentClip.getBounds();

		try
		{
			Rectangle textArea = new Rectangle(width + centerX - columnWidth / 2, 0,
						columnWidth, height);

			// The clip is the overlap of the current clip and the column, so text cannot spill
			// into neighbouring columns; the finally block restores the original clip even if
			// drawing throws.
			int newx = Math.max(textArea.x, bounds.x);
			int newy = Math.max(textArea.y, bounds.y);
			int newx2 = Math.min(bounds.x + bounds.width, textArea.x + textArea.width);
			int newy2 = Math.min(bounds.y + bounds.height, textArea.y + textArea.height);

			g.setClip(new Rectangle(newx, newy, newx2 - newx, newy2 - newy));
			g.drawString(text, width + centerX - columnWidth / 2, baseTextLine);
		}
		finally
		{
			g.setClip(currentClip);
		}
				
	}
	

	/**
	 * Painter callbacks required by ServerEventsColumnPainter; each is empty, so these columns
	 * show only the background fill from paint.
	 */
	public void paintStatus(Graphics g, int width, int height){

	}
	
	public void paintAlertName(Graphics g, int width, int height){

	}

	public void paintPreviousTriggerTime(Graphics g, int width, int height){

	}

	public void paintDuration(Graphics g, int width, int height){
	}
}
