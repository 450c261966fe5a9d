package utils.swing.components.tags.ui;

import java.awt.Color;
import java.awt.FontMetrics;
import java.awt.Graphics2D;
import java.awt.Rectangle;
import java.awt.RenderingHints;

import javax.swing.Icon;

import utils.swing.components.tags.Tag;
import utils.swing.customlaf.QuaneVikLookAndFeel;

/**
 * Draws a tag as a rounded label in its colour, with its name, its transient icon if any and,
 * while selected, the close icon at its right.
 */
public class TagPainter {

	private static final Color DEFAULT_BACKGROUND = new Color(200, 215, 235);
	static final int PAD = QuaneVikLookAndFeel.scale(6);
	static final int GAP = QuaneVikLookAndFeel.scale(4);

	private Icon closeIcon;

	public static Color getDefaultTagBackground() {
		return DEFAULT_BACKGROUND;
	}

	public void setCloseIcon(Icon closeIcon) {
		this.closeIcon = closeIcon;
	}

	int getWidth(Tag tag, FontMetrics fm, boolean selected) {
		int w = 2 * PAD + fm.stringWidth(String.valueOf(tag.getTagName()));
		if (tag.getTransientIcon() != null) w += tag.getTransientIcon().getIconWidth() + GAP;
		if (selected && closeIcon != null) w += closeIcon.getIconWidth() + GAP;
		return w;
	}

	/**
	 * Where the close icon is drawn in a tag of the given size, or null when there is none.
	 */
	Rectangle getCloseBounds(int w, int h) {
		if (closeIcon == null) return null;
		return new Rectangle(w - PAD - closeIcon.getIconWidth(), (h - closeIcon.getIconHeight()) / 2, closeIcon.getIconWidth(), closeIcon.getIconHeight());
	}

	void paint(Graphics2D g, Tag tag, int w, int h, boolean selected) {
		g.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
		g.setRenderingHint(RenderingHints.KEY_TEXT_ANTIALIASING, RenderingHints.VALUE_TEXT_ANTIALIAS_ON);
		Color bg = tag.getColor() != null ? tag.getColor() : DEFAULT_BACKGROUND;
		g.setColor(selected ? bg.darker() : bg);
		g.fillRoundRect(0, 0, w - 1, h - 1, h / 2, h / 2);
		g.setColor(bg.darker());
		g.drawRoundRect(0, 0, w - 1, h - 1, h / 2, h / 2);
		int x = PAD;
		Icon icon = tag.getTransientIcon();
		if (icon != null) {
			icon.paintIcon(null, g, x, (h - icon.getIconHeight()) / 2);
			x += icon.getIconWidth() + GAP;
		}
		double lum = 0.299 * bg.getRed() + 0.587 * bg.getGreen() + 0.114 * bg.getBlue();
		g.setColor(lum < 140 || selected ? Color.white : Color.black);
		FontMetrics fm = g.getFontMetrics();
		g.drawString(String.valueOf(tag.getTagName()), x, (h - fm.getHeight()) / 2 + fm.getAscent());
		Rectangle close = getCloseBounds(w, h);
		if (selected && close != null) closeIcon.paintIcon(null, g, close.x, close.y);
	}
}
