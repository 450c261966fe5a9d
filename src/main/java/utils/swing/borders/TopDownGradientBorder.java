package utils.swing.borders;

import java.awt.Color;
import java.awt.Component;
import java.awt.GradientPaint;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.Insets;

import javax.swing.border.AbstractBorder;

/**
 * A matte border whose colour runs from one colour at the top to another at the bottom.
 */
public class TopDownGradientBorder extends AbstractBorder {

	private final int top, left, bottom, right;
	private final Color topColor, bottomColor;

	public TopDownGradientBorder(int top, int left, int bottom, int right, Color topColor, Color bottomColor) {
		this.top = top;
		this.left = left;
		this.bottom = bottom;
		this.right = right;
		this.topColor = topColor;
		this.bottomColor = bottomColor;
	}

	@Override
	public Insets getBorderInsets(Component c, Insets insets) {
		insets.set(top, left, bottom, right);
		return insets;
	}

	@Override
	public void paintBorder(Component c, Graphics g, int x, int y, int w, int h) {
		Graphics2D g2d = (Graphics2D) g.create();
		g2d.setPaint(new GradientPaint(0, y, topColor, 0, y + h, bottomColor));
		g2d.fillRect(x, y, w, top);
		g2d.fillRect(x, y, left, h);
		g2d.fillRect(x, y + h - bottom, w, bottom);
		g2d.fillRect(x + w - right, y, right, h);
		g2d.dispose();
	}
}
