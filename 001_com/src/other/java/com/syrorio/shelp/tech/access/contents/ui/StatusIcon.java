/*
 * Picks a status image for a Machine and paints it centred, with a bold session count drawn over
 * it when sessions are active. The reported size is taken once, in the constructor, from the
 * STATUS_MACHINE_INUSE image, and stays 0 by 0 if that image does not load. paintIcon draws
 * nothing until setMachine has been called, and it converts Swing's top-left point to a centre for
 * renderStatus. renderStatus can also be called directly, with any machine and centre point.
 */
package com.syrorio.shelp.tech.access.contents.ui;

import com.syrorio.shelp.images.TechnicianIcons;
import com.syrorio.shelp.proxy.types.Machine;
import com.syrorio.shelp.tech.access.AccessStyle;

import java.awt.Component;
import java.awt.Font;
import java.awt.Graphics;

import javax.swing.Icon;
import javax.swing.SwingUtilities;

import utils.swing.customlaf.QuaneVikLookAndFeel;
import utils.swing.images.ImageLoader;

public class StatusIcon implements Icon
{
	private final boolean technicianSessionsView;
	/**
	 * These come from the reference image only; paintIcon uses half of each to find the centre.
	 */
	private int width, height;
	private Machine machine;
	
	
	public StatusIcon(boolean technicianSessionsView)
	{
		this.technicianSessionsView = technicianSessionsView;
		
		Icon icon = ImageLoader.getImageIconOriginal(TechnicianIcons.STATUS_MACHINE_INUSE);
		if (icon != null)
		{
			width = icon.getIconWidth();
			height = icon.getIconHeight();
		}
	}
	
	// Paints the status icon centred on the given point, with a session count overlay when there are active sessions
	public void renderStatus(Graphics g, Machine machine, int xCenter, int yCenter)
	{
		Icon statusIcon = null;
		int sessionCount = 0;
		
		// Both counts are read up front, with true and false, because the image choice and the
		// overlay number need both.
		int techSessions = machine.getActiveSessionCount_ClientOnly(true); 
		int rwSessions = machine.getActiveSessionCount_ClientOnly(false);  
		
		// Problem, restart and upgrade states are checked before sessions, so such a machine shows
		// no count. An isInUse value other than 0, 1 or 2 leaves statusIcon null, so nothing is
		// painted.
		if (machine.isAvailable() == true)
		{
			if (machine.hasAnyProblem() == true)
				statusIcon = ImageLoader.getImageIconOriginal(TechnicianIcons.STATUS_MACHINE_WARNING);
			else if (machine.needsRestarting() == true)
				statusIcon = (machine.isCondenser() ? ImageLoader.getImageIconOriginal(TechnicianIcons.STATUS_MACHINE_AUTORESTART) : ImageLoader.getImageIconOriginal(TechnicianIcons.STATUS_MACHINE_AUTORESTART));
			else if (machine.needsUpgrading() == true)
				statusIcon = ImageLoader.getImageIconOriginal(TechnicianIcons.STATUS_MACHINE_UPGRADE);
			else if (techSessions > 0 && rwSessions > 0)
			{
				statusIcon = ImageLoader.getImageIconOriginal(TechnicianIcons.STATUS_MACHINE_SESSION_BOTH);
				// Example: 2 counted with true and 1 counted with false gives the combined image
				// with 3.
				sessionCount = techSessions + rwSessions; 
			}
			else if (techSessions > 0)
			{
				statusIcon = ImageLoader.getImageIconOriginal(TechnicianIcons.STATUS_MACHINE_SESSION_TECH);
				sessionCount = techSessions; 
			}
			else if (rwSessions > 0)
			{
				statusIcon = ImageLoader.getImageIconOriginal(TechnicianIcons.STATUS_MACHINE_SESSION_RW);
				sessionCount = rwSessions; 
			}
			else if (machine.isInUse() == 1)
				statusIcon = (machine.isCondenser() ? ImageLoader.getImageIconOriginal(TechnicianIcons.STATUS_MACHINE_INUSE_C) : ImageLoader.getImageIconOriginal(TechnicianIcons.STATUS_MACHINE_INUSE));
			else if (machine.isInUse() == 0)
				statusIcon = (machine.isCondenser() ? ImageLoader.getImageIconOriginal(TechnicianIcons.STATUS_MACHINE_HEADLESS_C) : ImageLoader.getImageIconOriginal(TechnicianIcons.STATUS_MACHINE_HEADLESS));
			else if (machine.isInUse() == 2)
				statusIcon = (machine.isCondenser() ? ImageLoader.getImageIconOriginal(TechnicianIcons.STATUS_MACHINE_ONLINE_C) : ImageLoader.getImageIconOriginal(TechnicianIcons.STATUS_MACHINE_ONLINE));
		}
		else
			statusIcon = (machine.isCondenser() ? ImageLoader.getImageIconOriginal(TechnicianIcons.STATUS_MACHINE_OFFLINE_C) : ImageLoader.getImageIconOriginal(TechnicianIcons.STATUS_MACHINE_OFFLINE));
		
		if (statusIcon != null)
			statusIcon.paintIcon(null, g, xCenter - statusIcon.getIconWidth() / 2, yCenter - statusIcon.getIconHeight() / 2);
		
		if (sessionCount > 0)
		{
			// Only the font is restored in finally; the colour set below stays on the Graphics.
			Font font = g.getFont();
			try
			{
				g.setColor(AccessStyle.SESSION_INDICATOR_COLOUR);
				g.setFont(new Font(null, Font.BOLD, QuaneVikLookAndFeel.scale(10)));
				String countString = Integer.toString(sessionCount);
				int desiredWidth = SwingUtilities.computeStringWidth(g.getFontMetrics(), countString);
				// The baseline sits the font descent plus one pixel below the centre, so the
				// digits rest just over the middle of the image.
				int y = yCenter + g.getFontMetrics().getDescent() + 1;
				g.drawString(countString, xCenter - (desiredWidth / 2), y);
			}
			finally 
			{
				g.setFont(font);
			}
		}
	}
	
	public void setMachine(Machine machine) 
	{
		this.machine = machine;
	}
	
	@Override
	public void paintIcon(Component c, Graphics g, int x, int y) 
	{
		if (machine == null)
			return;
		
		// Example: x 0 with a width of 16 gives a centre x of 8.
		renderStatus(g, machine, x + (width / 2), y + (height / 2));
	}

	@Override
	public int getIconWidth() 
	{
		return width;
	}

	@Override
	public int getIconHeight() 
	{
		return height;
	}
}
