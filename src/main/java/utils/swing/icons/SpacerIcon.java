package utils.swing.icons;

import java.awt.Component;
import java.awt.Graphics;

import javax.swing.Icon;

/**
 * An icon with empty space around it.
 */
public class SpacerIcon implements Icon {

	private final Icon icon;
	private final int top, left, bottom, right;

	public SpacerIcon(Icon icon, int top, int left, int bottom, int right) {
		this.icon = icon;
		this.top = top;
		this.left = left;
		this.bottom = bottom;
		this.right = right;
	}

	public void paintIcon(Component c, Graphics g, int x, int y) {
		icon.paintIcon(c, g, x + left, y + top);
	}

	public int getIconWidth() {
		return left + icon.getIconWidth() + right;
	}

	public int getIconHeight() {
		return top + icon.getIconHeight() + bottom;
	}
}
