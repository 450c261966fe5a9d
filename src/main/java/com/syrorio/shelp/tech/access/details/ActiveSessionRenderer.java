/*
 * Renders the cells of an active-session table. Column 0 shows the technician name with an icon
 * chosen by session type, and column 1 turns milliseconds into a formatted duration. Columns 2 and
 * 3 reword Long values, and the column at terminateButtonIndex shows a kill-session button image.
 * The button image switches to its hover form on the row last passed to setHoverRow, and is shown
 * only when ActiveSessionTable.canTerminateSession allows it. The button images are built once in
 * the constructor. They also set the button size and the last entry of the column size arrays.
 */
package com.syrorio.shelp.tech.access.details;

import com.syrorio.shelp.common.Language;
import com.syrorio.shelp.images.TechnicianIcons;
import com.syrorio.shelp.proxy.types.AbstractSession;
import com.syrorio.shelp.proxy.types.AccessSession;
import com.syrorio.shelp.tech.access.AccessPanelListener;
import com.syrorio.shelp.util.ElapsedTimeFormatter;

import java.awt.Color;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.Image;
import java.awt.image.BufferedImage;

import javax.swing.Icon;
import javax.swing.ImageIcon;
import javax.swing.JLabel;
import javax.swing.JTable;
import javax.swing.UIManager;
import javax.swing.border.Border;
import javax.swing.table.DefaultTableCellRenderer;

import utils.swing.SwingUtil;
import utils.swing.customlaf.SHBorderFactory;
import utils.swing.customlaf.SHStyle;
import utils.swing.icons.RetinaImageIcon;
import utils.swing.images.ImageLoader;

public class ActiveSessionRenderer extends DefaultTableCellRenderer 
{	
	private final int terminateButtonIndex;
	private ElapsedTimeFormatter timeFormat = new ElapsedTimeFormatter();
	private Color background;
	/**
	 * -1 matches no row; callers set it through setHoverRow and must repaint for the change to
	 * show.
	 */
	private int hoverRow = -1;
	private Image hoverImage;
	private Image nonHoverImage;
	private BufferedImage technicianImage;
	private ImageIcon hoverIcon;
	private ImageIcon nonHoverIcon;
	private AccessPanelListener listener;
	
	public ActiveSessionRenderer(AccessPanelListener listener, int terminateButtonIndex)
	{
		this.listener = listener;
		this.terminateButtonIndex = terminateButtonIndex;
		
		// Both button images are built here. technicianImage is a transparent canvas of button
		// size with the technician icon drawn right-aligned and vertically centred.
		if (hoverImage == null)
		{
			hoverImage = SwingUtil.getButtonImage(Language.get("KILL_SESSION"), true);
			nonHoverImage = SwingUtil.getButtonImage(Language.get("KILL_SESSION"), false);
			technicianImage = new BufferedImage(hoverImage.getWidth(null), hoverImage.getHeight(null), BufferedImage.TYPE_INT_ARGB);
			Graphics2D g2d = technicianImage.createGraphics();
			Icon imageIcon = ImageLoader.getImageIcon(TechnicianIcons.ACCESS_DETAILS_TECHNICIAN);
			// Example: a 24-pixel-high button and a 16-pixel icon give a y offset of 4.
			imageIcon.paintIcon(null, g2d, hoverImage.getWidth(null) - imageIcon.getIconWidth(), (hoverImage.getHeight(null) - imageIcon.getIconHeight()) / 2);
			g2d.dispose();

			
			hoverIcon = new RetinaImageIcon(hoverImage);
			nonHoverIcon = new RetinaImageIcon(nonHoverImage);
		}
	}

	public Dimension getButtonSize()
	{
		// This relies on the images built in the constructor.
		return new Dimension(nonHoverImage.getWidth(null), nonHoverImage.getHeight(null));
	}
	
	// We use these so we don't allocate 2 on every paint
	private Border emptyBorder = SHBorderFactory.createEmptyBorder();
	private Border paddingBorder = SHBorderFactory.createEmptyBorder (0, 10, 0, 0);
	
	@Override
	public Component getTableCellRendererComponent(JTable table, Object value, boolean isSelected, boolean hasFocus, int row, int column) 
	{
		// The superclass sets the text from the value; the steps below override it per column.
		JLabel label = (JLabel)super.getTableCellRendererComponent(table, value, isSelected, hasFocus, row, column);
		
		if (column > 0)
			label.setBorder(paddingBorder);
		else
			label.setBorder(emptyBorder);

		// The same label is reused for every cell, so any icon from the previous cell must be
		// cleared.
		label.setIcon(null);
		
		if (column == 0)
		{
			// The column 0 value must be an AbstractSession, or the cast fails. Remote work is
			// checked first, then mobile, then app tunnel, then the technician default.
			AbstractSession session = (AbstractSession)value; 
			label.setText(session.getTechnicianDisplayName());

			boolean isRemoteWork = false;
			if (session instanceof AccessSession)
				isRemoteWork = ((AccessSession)session).isRemoteWorkSession();
			
			if (isRemoteWork)
				label.setIcon(ImageLoader.getImageIcon(TechnicianIcons.ACCESS_DETAILS_REMOTE_WORK));
			else if (session.isMobile())
				label.setIcon(ImageLoader.getImageIcon(TechnicianIcons.ACCESS_DETAILS_MOBILE));
			else if (session.isAppTunnelSession())
				label.setIcon(ImageLoader.getImageIcon(TechnicianIcons.ACCESS_MACHINE_APP_TUNNEL_MODE));
			else
				label.setIcon(ImageLoader.getImageIcon(TechnicianIcons.ACCESS_DETAILS_TECHNICIAN));
		}
		else if (column == terminateButtonIndex)
		{
			// The text is cleared so only the button image shows; when termination is not allowed
			// the cell is blank.
			label.setText(""); 
			
			AbstractSession session = (AbstractSession)value; 
			
			boolean allowedToTerminate = ActiveSessionTable.canTerminateSession(listener, session, row);
			
			if (allowedToTerminate == true)
			{
				if (hoverRow == row)
					label.setIcon(hoverIcon); 
				else
					label.setIcon(nonHoverIcon); 
			}
			else
				label.setIcon(null);
		}

		if (column == 1 && value instanceof Long)
		{
			// Ensure its minimum one second
			if ( ((Long)value) < 1000)
				value = 1000L;
			
			label.setText(timeFormat.getFormattedTime(((Long)value).longValue()));
		}
		else if (column == 2 && value instanceof Long)
		{
			long v = ((Long)value).longValue();
			// 255 shows COLOUR_FULL and 0 shows blank; any other value keeps the text from the
			// superclass.
			if (v == 255)
				label.setText(Language.get("COLOUR_FULL"));
			else if (v == 0)
				label.setText("");
		}
		else if (column == 3 && value instanceof Long)
		{
			long v = ((Long)value).longValue();
			if (v == 0)
				label.setText("");
			else
				label.setText(label.getText() + " fps");
		}
		
		// Colour and alignment are set on every call because the label is shared; columns from 2
		// upward use centred example-text colour.
		switch (column)
		{
			case 0: 
				label.setForeground(UIManager.getColor("Label.foreground"));
				label.setHorizontalAlignment(JLabel.LEFT);
			break;
			case 1:
				label.setForeground(UIManager.getColor("Label.foreground"));
				label.setHorizontalAlignment(JLabel.RIGHT);
			break;
			default: 
				label.setHorizontalAlignment(JLabel.CENTER);
				label.setForeground(SHStyle.EXAMPLE_TEXT_COLOR);
			break;
		}
		
		// This overrides the centred default so the button sits at the right edge.
		if (column == terminateButtonIndex)
			label.setHorizontalAlignment(JLabel.RIGHT);
			
		return label;
	}
	
	@Override
	public void paintComponent(Graphics g) 
	{
		setBackground(background);
		super.paintComponent(g);
	}
	
	public void setHoverRow(int row)
	{
		hoverRow = row;
	}
	
	public int[] getMinColumnSizes()
	{
		// There are six entries, one per column; the last is the button icon width plus 2 pixels.
		return new int[]{0, 0, 0, 0, 0, hoverIcon.getIconWidth() + 2};
	}
	
	public int[] getMaxColumnSizes()
	{
		// Columns 2 and 3 are capped at 70 and column 4 at 120.
		return new int[]{-1, -1, 70, 70, 120, hoverIcon.getIconWidth() + 2};
	}
}
