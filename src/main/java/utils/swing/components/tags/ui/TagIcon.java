package utils.swing.components.tags.ui;

import java.awt.Color;
import java.awt.Component;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.RenderingHints;

import javax.swing.Icon;

import utils.swing.customlaf.QuaneVikLookAndFeel;

/**
 * A dot in a tag's colour.
 */
public class TagIcon implements Icon {

	private final Color color;
	private final int size;

	public TagIcon(Color color) {
		this(color, 12);
	}

	/**
	 * @param size unscaled size
	 */
	public TagIcon(Color color, int size) {
		this.color = color;
		this.size = QuaneVikLookAndFeel.scale(size);
	}

	@Override
	public void paintIcon(Component c, Graphics g, int x, int y) {
		if (color == null) return;
		Graphics2D g2 = (Graphics2D) g.create();
		g2.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
		g2.setColor(color);
		g2.fillOval(x, y, size - 1, size - 1);
		g2.setColor(color.darker());
		g2.drawOval(x, y, size - 1, size - 1);
		g2.dispose();
	}

	@Override
	public int getIconWidth() {
		return size;
	}

	@Override
	public int getIconHeight() {
		return size;
	}
}
