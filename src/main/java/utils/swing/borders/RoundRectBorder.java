package utils.swing.borders;

import java.awt.BasicStroke;
import java.awt.Color;
import java.awt.Component;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.Insets;
import java.awt.RenderingHints;
import java.awt.geom.Area;
import java.awt.geom.Rectangle2D;
import java.awt.geom.RoundRectangle2D;

import javax.swing.border.AbstractBorder;

/**
 * A rounded rectangle outline with padding inside it. The corners outside the outline are painted
 * in the parent's background, so the component (whose background should be the fill colour)
 * looks rounded.
 */
public class RoundRectBorder extends AbstractBorder {

	private final Color color;
	private final int radius;
	private final int padding;
	private Color fillColor;
	private float width = 1f;

	/**
	 * @param color colour of the outline
	 * @param radius radius of the corners
	 * @param padding space between the outline and the content
	 * @param fillColor colour inside the outline
	 */
	public RoundRectBorder(Color color, int radius, int padding, Color fillColor) {
		this.color = color;
		this.radius = radius;
		this.padding = padding;
		this.fillColor = fillColor;
	}

	public void setWidth(float width) {
		this.width = width;
	}

	public Color getFillColor() {
		return fillColor;
	}

	public void setFillColor(Color fillColor) {
		this.fillColor = fillColor;
	}

	@Override
	public Insets getBorderInsets(Component c, Insets insets) {
		int i = padding + (int) Math.ceil(width);
		insets.set(i, i, i, i);
		return insets;
	}

	@Override
	public void paintBorder(Component c, Graphics g, int x, int y, int w, int h) {
		Graphics2D g2d = (Graphics2D) g.create();
		g2d.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
		RoundRectangle2D outline = new RoundRectangle2D.Float(x + width / 2, y + width / 2, w - width, h - width, 2 * radius, 2 * radius);
		if (c.getParent() != null) {
			Area corners = new Area(new Rectangle2D.Float(x, y, w, h));
			corners.subtract(new Area(outline));
			g2d.setColor(c.getParent().getBackground());
			g2d.fill(corners);
		}
		g2d.setColor(color);
		g2d.setStroke(new BasicStroke(width));
		g2d.draw(outline);
		g2d.dispose();
	}
}
