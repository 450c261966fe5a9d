package utils.swing.components.animated.arrow;

import java.awt.Color;
import java.awt.Component;
import java.awt.Graphics;
import java.awt.Graphics2D;

import javax.swing.Icon;

import utils.swing.components.animated.AbstractAnimatedIcon;
import utils.swing.customlaf.QuaneVikLookAndFeel;

/**
 * ArrowOverlayIcon adds an overlay of an arrow drawn on top of a static icon.
 * This extends <code>AbstractAnimatedIcon</code>.
 * */
public class ArrowOverlayIcon extends AbstractAnimatedIcon {

	private Icon icon;
	private ArrowDrawer drawer = new ArrowDrawer(false);
	private int offsetY = 0;
	private int offsetX = 0;

	public ArrowOverlayIcon(Icon icon) {
		this.icon = icon;
	}

	/** offset of the arrow from the center of the icon. */
	public void setArrowOffsets(int x, int y) {
		offsetX = x;
		offsetY = y;
	}

	/**
	 * when setting a color for the drawer, the arrow will be filled with the
	 * color.
	 * */
	public void setDrawerColor(Color foreground) {
		this.drawer.setForeground(foreground);
	}

	@Override
	public int getIconWidth() {
		return icon.getIconWidth();
	}

	@Override
	public int getIconHeight() {
		return icon.getIconHeight();
	}

	@Override
	protected void paintFrame(Component c, Graphics g, int x, int y) {
		// The base icon is painted first so that the arrow lands on top of it.
		icon.paintIcon(c, g, x, y);

		// Centres a scaled 16-pixel square on the icon and then shifts it by the offsets. For
		// example, with a 32-wide icon at x=0 and scale(16)=16, xx = 0 + 16 - 8 + offsetX = 8 +
		// offsetX.
		int xx = x + getIconWidth() / 2 - QuaneVikLookAndFeel.scale(16) / 2 + offsetX;
		int yy = y + getIconHeight() / 2 - QuaneVikLookAndFeel.scale(16) / 2 + offsetY;

		// Assumes the Graphics passed in is a Graphics2D.
		drawer.paintForeground((Graphics2D) g, xx, yy, QuaneVikLookAndFeel.scale(16), QuaneVikLookAndFeel.scale(16));
	}
}
