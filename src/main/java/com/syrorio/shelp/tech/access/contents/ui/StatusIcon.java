/*
 * Paints a status glyph chosen from a machine's state and, when sessions are active, draws the
 * session count over it. renderStatus is static and draws centred on a given point, so it works
 * without an instance. paintIcon turns the icon's top-left corner into that centre, using the
 * width and height taken once from the in-use image in the constructor. setMachine must be called
 * before painting, or nothing is drawn.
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

	/**
	 * Width and height stay 0 if the image does not load, so the icon then reports zero size.
	 */
	private int width;
	private int height;
	private Machine machine;

	public StatusIcon() {
		Icon icon = ImageLoader.getImageIconOriginal( "images/svg/machine-state/inuse.svg,16" );
		if ( icon != null ) {
			width = icon.getIconWidth();
			height = icon.getIconHeight();
		}
	}
	
	public static void renderStatus( Graphics g, Machine machine, int xCenter, int yCenter ) {
		Icon statusIcon = null;
		boolean drawSessionCount = false;
		// The order of checks sets priority: problem, restart, upgrade, active sessions, then the
		// in-use flag. A machine with a problem and active sessions shows the warning and no
		// count.
		if ( machine.isAvailable() ) {
			if ( machine.hasAnyProblem() ) {
				statusIcon = ImageLoader.getImageIconOriginal( "images/svg/dialogs/warning.svg,16" );
			} else if ( machine.needsRestarting() ) {
				statusIcon = ImageLoader.getImageIconOriginal( "images/svg/machine-state/restart.svg,16" );
			} else if ( machine.needsUpgrading() ) {
				statusIcon = ImageLoader.getImageIconOriginal( "images/svg/machine-state/upgrade.svg,16" );
			} else if ( machine.getActiveSessionCount() > 0 ) {
				statusIcon = ImageLoader.getImageIconOriginal( "images/svg/machine-state/inuse.svg,16" );
				drawSessionCount = true;
			} else if ( machine.isInUse() == Machine.IN_USE_YES ) {
				statusIcon = ImageLoader.getImageIconOriginal( "images/svg/machine-state/inuse.svg,16" );
			} else if ( machine.isInUse() == Machine.IN_USE_UNKNOWN ) {
				statusIcon = ImageLoader.getImageIconOriginal( "images/svg/machine-state/headless.svg,16" );
			} else if ( machine.isInUse() == Machine.IN_USE_NO ) {
				statusIcon = ImageLoader.getImageIconOriginal( "images/svg/machine-state/online.svg,16" );
			}
		} else {
			statusIcon = ImageLoader.getImageIconOriginal( "images/svg/machine-state/offline.svg,16" );
		}
		if ( statusIcon != null ) {
			// Centring subtracts half of each dimension: a 16-pixel glyph centred at x 20 is
			// painted from x 12.
			statusIcon.paintIcon( null, g, xCenter - statusIcon.getIconWidth() / 2, yCenter - statusIcon.getIconHeight() / 2 );
		}
		if ( drawSessionCount ) {
			// The caller's font is saved and put back in the finally block, so drawing the count
			// leaves the Graphics font unchanged.
			Font font = g.getFont();
			try {
				g.setColor( AccessStyle.SESSION_INDICATOR_COLOUR );
				g.setFont( new Font( null, Font.BOLD, QuaneVikLookAndFeel.scale( 10 ) ) );
				int count = machine.getActiveSessionCount();
				String countString = Integer.toString( count );
				int desiredWidth = SwingUtilities.computeStringWidth( g.getFontMetrics(), countString );
				// The baseline goes one pixel plus the font descent below the centre, and x is
				// shifted left by half the measured string width, which centres the digits
				// horizontally.
				int y = yCenter + g.getFontMetrics().getDescent() + 1;
				g.drawString( countString, xCenter - desiredWidth / 2, y );
			} finally {
				g.setFont( font );
			}
		}
	}

	
	public void setMachine( Machine machine ) {
		this.machine = machine;
	}
	
	@Override
	public void paintIcon( Component c, Graphics g, int x, int y ) {
		// A label without a machine paints nothing, although it still reports its size.
		if ( machine == null ) return;
		renderStatus( g, machine, x + width / 2, y + height / 2 );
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
