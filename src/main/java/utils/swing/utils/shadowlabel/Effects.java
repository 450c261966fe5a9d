package utils.swing.utils.shadowlabel;

import java.awt.Color;
import java.awt.Graphics2D;

/**
 * Text effects drawn behind text.
 */
public class Effects {

	/**
	 * Draws the text repeatedly over a square of 2 * size + 1 pixels from x, y (the top left of
	 * the effect, size pixels up and left of the text itself), giving a soft shadow or glow. When
	 * soft is false a single copy is drawn at the text position.
	 */
	public static void paintTextEffect(Graphics2D g, String text, Color color, int size, double x, double y, boolean soft) {
		Color old = g.getColor();
		if (!soft || size <= 0) {
			g.setColor(color);
			g.drawString(text, (float) (x + size), (float) (y + size));
		} else {
			int steps = 2 * size + 1;
			g.setColor(new Color(color.getRed(), color.getGreen(), color.getBlue(), Math.max(1, Math.min(255, color.getAlpha() * 4 / steps))));
			for (int i = 0; i < steps; i++) {
				for (int j = 0; j < steps; j++) {
					g.drawString(text, (float) (x + i), (float) (y + j));
				}
			}
		}
		g.setColor(old);
	}
}
