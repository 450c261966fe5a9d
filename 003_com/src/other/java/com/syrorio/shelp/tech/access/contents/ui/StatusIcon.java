/*
 * Draws one 16-pixel state glyph for a machine, chosen by a fixed priority and centred on a given
 * point, and can overlay the number of active sessions. The static renderStatus does the work and
 * needs no instance, so table renderers call it directly. The Icon implementation only holds a
 * Machine set through setMachine and passes its own centre to renderStatus. Its size is read once
 * from the in-use image, so the layout stays the same whichever glyph is drawn.
 */
package com.syrorio.shelp.tech.access.contents.ui;

import com.syrorio.shelp.proxy.types.Machine;
import com.syrorio.shelp.tech.access.AccessStyle;

import java.awt.Component;
import java.awt.Font;
import java.awt.Graphics;

import javax.swing.Icon;
import javax.swing.SwingUtilities;

import utils.swing.customlaf.QuaneVikLookAndFeel;
import utils.swing.images.ImageLoader;

public class StatusIcon implements Icon {

	private int width;
	private int height;
	private Machine machine;
	
	public StatusIcon() {
		Icon icon = ImageLoader.getImageIconOriginal("images/svg/machine-state/inuse.svg,16");
		// If the image cannot be loaded, the size stays 0 by 0 and paintIcon then centres on the
		// given corner.
		if (icon != null) {
			width = icon.getIconWidth();
			height = icon.getIconHeight();
		}
	}
	
  public static void renderStatus(Graphics g, Machine machine, int xCenter, int yCenter) {
		Icon statusIcon = null;
		boolean drawSessionCount = false;
		if (machine.isAvailable()) {
			// Priority runs: any problem, then restart, then upgrade, then active sessions, then
			// the isInUse code; an available machine matching none of these, with an isInUse value
			// other than 0, 1 or 2, gets no glyph.
			if (machine.hasAnyProblem()) {
				statusIcon = ImageLoader.getImageIconOriginal("images/svg/dialogs/warning.svg,16");
		  } else if (machine.needsRestarting()) {
				statusIcon = ImageLoader.getImageIconOriginal("images/svg/machine-state/restart.svg,16");
			} else if (machine.needsUpgrading()) {
				statusIcon = ImageLoader.getImageIconOriginal("images/svg/machine-state/upgrade.svg,16");
			} else if (machine.getActiveSessionCount_ClientOnly() > 0) {
				statusIcon = ImageLoader.getImageIconOriginal("images/svg/machine-state/inuse.svg,16");
				drawSessionCount = true;
			} else if (machine.isInUse() == 1) { //in use
				statusIcon = ImageLoader.getImageIconOriginal("images/svg/machine-state/inuse.svg,16");
			} else if (machine.isInUse() == 0) { //headless
				statusIcon = ImageLoader.getImageIconOriginal("images/svg/machine-state/headless.svg,16");
			} else if (machine.isInUse() == 2) { //idle
				statusIcon = ImageLoader.getImageIconOriginal("images/svg/machine-state/online.svg,16");
			}
		} else {
			statusIcon = ImageLoader.getImageIconOriginal("images/svg/machine-state/offline.svg,16");
		}
		if (statusIcon != null) {
			// Subtracting half the image size turns the centre into the top-left corner that
			// paintIcon expects, e.g. centre (20, 10) with a 16 by 16 image paints at (12, 2).
			statusIcon.paintIcon(null, g, xCenter - statusIcon.getIconWidth() / 2, yCenter - statusIcon.getIconHeight() / 2);
		}
		if (drawSessionCount) {
			// Only the font is restored in finally; the colour set below stays on the Graphics for
			// the caller.
			Font font = g.getFont();
			try {
				g.setColor(AccessStyle.SESSION_INDICATOR_COLOUR);
				
				//draw the session count centred on the icon
				g.setFont(new Font(null, Font.BOLD, QuaneVikLookAndFeel.scale(10)));
				
				int count = machine.getActiveSessionCount_ClientOnly();
				String countString = Integer.toString(count);
				int desiredWidth = SwingUtilities.computeStringWidth(g.getFontMetrics(), countString);
				// A baseline one descent plus one pixel below the centre keeps the digits roughly
				// centred vertically over the glyph.
				int y = yCenter + g.getFontMetrics().getDescent() + 1;
				g.drawString(countString, xCenter - desiredWidth / 2, y);
			} finally {
				g.setFont(font);
			}
		}
	}

	public void setMachine(Machine machine) {
		this.machine = machine;
	}
	
	@Override
	public void paintIcon(Component c, Graphics g, int x, int y) {
		// Nothing is drawn until setMachine has been called.
		if (machine == null) {
			return;
		}
		StatusIcon.renderStatus(g, machine, x + width / 2, y + height / 2);
	}

	@Override
	public int getIconWidth() {
		return width;
	}

	@Override
	public int getIconHeight() {
		return height;
	}
}
