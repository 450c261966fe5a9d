/*
 * Renders each server event row of a table as a label showing the event's name and icon, and
 * leaves the rest of the row to the column painters in ServerEventsTableColumns.
 * getTableCellRendererComponent stores the row's event in a field and styles the label. paint then
 * draws that label only in the width not taken by the columns, fills the remaining strip with the
 * background, and hands the full size and this painter to
 * ServerEventsTableColumns.callPaintMethods. It ends by reporting the painted event to the group
 * panel's list.
 */
package com.syrorio.shelp.tech.alerts.events.server.contents;

import com.syrorio.shelp.proxy.types.ServerEvent;
import com.syrorio.shelp.tech.access.AccessStyle;
import com.syrorio.shelp.tech.access.MachineUIMetadata;

import java.awt.Color;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.RenderingHints;

import javax.swing.JLabel;
import javax.swing.JTable;
import javax.swing.UIManager;
import javax.swing.table.DefaultTableCellRenderer;

public class ServerEventsTableRenderer extends DefaultTableCellRenderer implements ServerEventsTableColumns.ServerEventsColumnPainter
{
	/**
	 * Event of the cell last prepared by getTableCellRendererComponent, which the table calls
	 * before painting that cell; paint reads it afterwards.
	 */
	private ServerEvent alert;

	private ServerEventsGroupPanel tableGroupPanel;

	public ServerEventsTableRenderer(ServerEventsGroupPanel tableGroupPanel)
	{
		super();
		this.tableGroupPanel = tableGroupPanel;
	}

	@Override
	public Component getTableCellRendererComponent(JTable table, Object value, boolean isSelected, boolean hasFocus, int row, int column)
	{
		JLabel label = (JLabel) super.getTableCellRendererComponent(table, value, isSelected, hasFocus, row, column);

		if (isSelected)
		{
			label.setForeground(UIManager.getColor("Table.selectionForeground"));
		}
		else
		{
			label.setForeground(UIManager.getColor("Table.foreground"));
		}

		alert = (ServerEvent)value;

		if (alert == null)
		{
			label.setText(" ");
			label.setIcon(null);
		}
		else
		{
			// Inactive events are greyed only when unselected, so selected rows keep the selection
			// foreground.
			if (!alert.isActive() && !isSelected)
				label.setForeground(Color.GRAY);

			if (alert.getName() != null)
				label.setText(" " + alert.getName().getName());

			else
				label.setText(" ");

			Object uiMetadata = alert.getUIMetadata();
			if(uiMetadata != null)
			{
				label.setIcon(((MachineUIMetadata)uiMetadata).getIcon());
			}
			else
			{
				label.setIcon(null);
			}
		}

		return label;
	}

	@Override
	public Dimension getPreferredSize()
	{
		Dimension dim = super.getPreferredSize();
		if (ServerEventsTableColumns.getColumnsWidth() == -1)
			return dim;

		// For example, a renderer 400 pixels wide with 150 pixels of columns prefers 250; a column
		// width of -1 keeps the default size.
		dim.width = getWidth() - ServerEventsTableColumns.getColumnsWidth();
		return dim;
	}

	@Override
	public void paint(Graphics g)
	{
		Graphics2D g2d = (Graphics2D)g;
		g2d.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);

		int width = super.getWidth();
		int height = super.getHeight();
		Dimension prefSize = getPreferredSize();
		// Shrinks the component to the preferred width while the label paints, so text and icon
		// stay clear of the column area, then restores the full size.
		setSize(prefSize.width, height);

		super.paint(g);
		setSize(width, height);
		g.setColor(getBackground());
		g.fillRect(prefSize.width, 0, width - prefSize.width, height);
		g.setColor(getForeground());
		g.setFont(AccessStyle.MACHINE_TABLE_FONT);

		ServerEventsTableColumns.callPaintMethods(g, width, height, this);
		tableGroupPanel.getGroupsList().justPainted(alert);
	}

	@Override
	public void paintAlertName(Graphics g, int columnWidth, int height)
	{
	}

	@Override
	public void paintStatus(Graphics g, int columnWidth, int height)
	{
	}
}
