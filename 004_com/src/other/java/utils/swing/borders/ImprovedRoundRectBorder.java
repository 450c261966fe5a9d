/*
 * Paints a Swing border shaped as a rounded rectangle, with an optional outer fill, a graded
 * shadow, an inner fill and an optional Paint for the outline. The setters change fields that both
 * getBorderInsets and paintBorder read, so the space a component reserves and the drawing stay in
 * step only if the setters run before painting. paintBorder works in layers. It fills the inset
 * bands with the outer colour, strokes a shadow shape inside each band's clip, fills the strip
 * between shadow and content, and finally strokes the outline. A main method shows the border in a
 * frame.
 */
package utils.swing.borders;

import java.awt.BasicStroke;
import java.awt.Color;
import java.awt.Component;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.GridLayout;
import java.awt.Insets;
import java.awt.Paint;
import java.awt.RenderingHints;
import java.awt.Shape;
import java.awt.geom.RoundRectangle2D;
import java.io.IOException;

import javax.swing.JFrame;
import javax.swing.JPanel;
import javax.swing.border.Border;

import utils.swing.components.RoundBorderPanel;
import utils.swing.customlaf.QuaneVikFrame;

public class ImprovedRoundRectBorder implements Border {
	protected Color borderColor;
	protected Color innerColor;
	protected Color outerColor;
	protected Color shadowColor;
	
	protected int radius = 4;
	protected int strokeWidth = 4;
	protected Paint overridePaint = null;
	
	protected Insets shadowInsets = new Insets(0,0,0,0);
	/**
	 * Twice the largest side of shadowInsets, set by setShadow; zero means paintBorder skips the
	 * shadow.
	 */
	protected int shadowWidth = 0;

	/**
	 * 
	 * Create a rounded-rectangle border with controllable shadow
	 * 
	 * @param borderColor Colour of the actual border
	 * @param outerColor	Colour surrounding the border
	 * @param innerColor Colored within the border, if null inside is transparent
	 */
	public ImprovedRoundRectBorder(Color borderColor, Color outerColor, Color innerColor) {
		this.innerColor = innerColor;
		this.outerColor = outerColor;
		this.borderColor = borderColor;
	}

	public void setShadow(Insets shadowInsets, Color shadowColor) {
		this.shadowInsets = shadowInsets;
		// shadowInsets must be non-null, since its four sides are read straight away.
		shadowWidth = shadowInsets.top;
		shadowWidth = Math.max(shadowWidth, shadowInsets.bottom);
		shadowWidth = Math.max(shadowWidth, shadowInsets.left);
		shadowWidth = Math.max(shadowWidth, shadowInsets.right);
		// Example: Insets(10,10,10,10) gives a largest side of 10, so shadowWidth is 20.
		shadowWidth *= 2;
		this.shadowColor = shadowColor;
	}

	public void overrideWithPaint(Paint paint) {
		overridePaint = paint;
	}

	public void setRadius(int new_radius) {
		radius = new_radius;
	}

	public void setWidth(int new_width) {
		strokeWidth = new_width;
	}

	@Override
	public Insets getBorderInsets(Component c) {
		// Integer division, so with the demo's width 10 and radius 60 this is 10 + 30 = 40, and
		// each side becomes 50 once the 10-pixel shadow is added.
		int val = strokeWidth + radius / 2;
		return new Insets(shadowInsets.top+val, shadowInsets.left+val, shadowInsets.bottom+val, shadowInsets.right+val);
	}

	@Override
	public boolean isBorderOpaque() {
		return false;
	}

	/*
	 * Mixes two colours component-wise using the given weights
	 */
	private static Color getMixedColor(Color c1, float pct1, Color c2, float pct2) {
		// Mixes every component, alpha included, and builds the result from the first four; the
		// Color float constructor needs each value in 0..1, which holds when the weights sum to 1.
		float[] clr1 = c1.getComponents(null);
		float[] clr2 = c2.getComponents(null);
		for (int i = 0; i < clr1.length; i++) {
			clr1[i] = (clr1[i] * pct1) + (clr2[i] * pct2);
		}
		return new Color(clr1[0], clr1[1], clr1[2], clr1[3]);
	}

	/*
	 * Draws the shape repeatedly with narrowing strokes, fading from one colour to the other
	 */
	private static void paintBorderShadow(Graphics2D g2, int shadowWidth, Shape clipShape, Color fromColor, Color toColor) {
		// Strokes are centred on the shape, so the widest stroke reaches shadowWidth pixels on
		// each side of it; with shadowWidth 20 there are 20 passes of widths 40, 38, ..., 2.
		int sw = shadowWidth * 2;
		for (int i = sw; i >= 2; i -= 2) {
			// pct runs from 0 up to (sw-2)/(sw-1), so the widest, first stroke is pure toColor and
			// each narrower stroke drawn over it leans further toward fromColor; sw-1 is at least
			// 1 whenever the loop runs.
			float pct = (float) (sw - i) / (sw - 1);
			g2.setColor(getMixedColor(fromColor, pct, toColor, 1.0f - pct));
			g2.setStroke(new BasicStroke(i));
			g2.draw(clipShape);
		}
	}

	private boolean shadowExists() {
		return shadowWidth > 0;
	}

	@Override
	public void paintBorder(Component c, Graphics g, int x, int y, int width, int height) {
		Insets insets = this.getBorderInsets(c);
		// The same value is used for arc width and height, so radius 60 gives a 180-pixel corner
		// arc.
		int arc = radius * 3;

		Graphics2D g2 = (Graphics2D) g;

		g2.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
		g2.setRenderingHint(RenderingHints.KEY_RENDERING, RenderingHints.VALUE_RENDER_QUALITY);

		int offset = 0;
		// With an odd stroke width, strokeWidth / 2 rounds down, so the shape grows by one pixel;
		// for example width 5 gives offset 1.
		if (strokeWidth % 2 != 0) {
			offset = 1;
		}

		// The initial shape to be drawn, well inset to save space for shadow
		Shape borderShape = new RoundRectangle2D.Double(x + strokeWidth / 2 + shadowInsets.left, y + strokeWidth / 2 + shadowInsets.top,
				width - strokeWidth - shadowInsets.left - shadowInsets.right - 1 + offset,
				height - strokeWidth - shadowInsets.top - shadowInsets.bottom - 1 + offset, arc, arc);

		// outer color
		if (outerColor != null) {
			// The bands cover the full insets, shadow area included, so the shadow and inner fill
			// that follow are painted over this colour.
			g2.setColor(outerColor);

			// left
			g2.fillRect(x, y, insets.left, height);

			g2.fillRect(x, y, width, insets.top);
			g2.fillRect(x, height - insets.bottom, width, insets.bottom);
			g2.fillRect(width - insets.right, y, insets.right, height);
		}

		// shadow
		if (shadowExists()) {
			// The shadowInsets terms cancel, so this shape is inset from the edge by strokeWidth/2
			// + shadowWidth/2 and shrunk by shadowWidth, independent of the individual shadow
			// sides.
			Shape shadowShape = new RoundRectangle2D.Double(
					x + strokeWidth / 2 + shadowInsets.left + shadowWidth / 2 - shadowInsets.left,
					y + strokeWidth / 2 + shadowInsets.top + shadowWidth / 2 - shadowInsets.top,
					width - strokeWidth - shadowInsets.left - shadowInsets.right - 1 + offset - shadowWidth + shadowInsets.left +  shadowInsets.right,
					height - strokeWidth - shadowInsets.top - shadowInsets.bottom - 1 + offset - shadowWidth  + shadowInsets.top + shadowInsets.bottom,
					arc, arc);

			// setClip replaces the clip, and the four clips (top, left below it, bottom to the
			// right of left, right between top and bottom) keep the strokes inside the insets and
			// off the component's content.
			g2.setClip(0, 0, width, insets.top);
			paintBorderShadow(g2, shadowWidth, shadowShape, shadowColor, outerColor);

			g2.setClip(0, insets.top, insets.left, height - insets.top);
			paintBorderShadow(g2, shadowWidth, shadowShape, shadowColor, outerColor);

			g2.setClip(insets.left, height - insets.bottom, width - insets.left, insets.bottom);
			paintBorderShadow(g2, shadowWidth, shadowShape, shadowColor, outerColor);

			g2.setClip(width - insets.right, insets.top, insets.right, height - insets.top - insets.bottom);
			paintBorderShadow(g2, shadowWidth, shadowShape, shadowColor, outerColor);
		}

		// Only the outline stroke below uses this stroke, because fill ignores the stroke.
		g2.setStroke(new BasicStroke(strokeWidth));

		// inside area
		if (innerColor != null) {
			int borderX = x + shadowInsets.left;
			int borderY = y + shadowInsets.top;
			int borderWidth = width - shadowInsets.left - shadowInsets.right;
			int borderHeight = height - shadowInsets.top - shadowInsets.bottom;
			// Each side here equals strokeWidth + radius / 2, the inset without the shadow part.
			Insets borderInsets = new Insets(insets.top-shadowInsets.top, insets.left-shadowInsets.left, insets.bottom-shadowInsets.bottom, insets.right-shadowInsets.right);
			
			g2.setColor(innerColor);
			// top
			g2.setClip(borderX, borderY, borderWidth, borderInsets.top);
			// Each fill is clipped to one band, so only the strip between shadow and content gets
			// the inner colour and the content area is left untouched.
			g2.fill(borderShape);
			// left
			g2.setClip(borderX, borderY, borderInsets.left, borderHeight);
			g2.fill(borderShape);
			// right
			g2.setClip(borderX + borderWidth - borderInsets.right, borderY, borderInsets.right, borderHeight);
			g2.fill(borderShape);
			// bottom
			g2.setClip(borderX, height - insets.bottom, borderWidth, borderInsets.bottom);
			g2.fill(borderShape);
		}

		// the border itself
		g2.setClip(x, y, width, height);
		g2.setColor(borderColor);

		// setPaint replaces the colour set just above, so a non-null overridePaint wins over
		// borderColor.
		if (overridePaint != null)
			g2.setPaint(overridePaint);

		g2.draw(borderShape);
	}
	
	public static void main(String[] args) throws InterruptedException, IOException {
		JFrame frame = new QuaneVikFrame();
		frame.setSize(800, 500);
		frame.setDefaultCloseOperation(JFrame.EXIT_ON_CLOSE);

		ImprovedRoundRectBorder test = new ImprovedRoundRectBorder(Color.GRAY, Color.WHITE, Color.LIGHT_GRAY);
		// Together with the settings below, this gives the 50-pixel insets and 20-pixel
		// shadowWidth worked through above.
		test.setShadow(new Insets(10,10,10,10) , Color.LIGHT_GRAY);
		test.setRadius(60);
		test.setWidth(10);
		
		JPanel tmp = new JPanel();
		tmp.setBorder(test);
		tmp.setBackground(Color.LIGHT_GRAY);
		
		RoundBorderPanel outer = new RoundBorderPanel();
		outer.setLayout(new GridLayout(1, 1));
		outer.setBackground(Color.white);
		outer.add(tmp);
		frame.getContentPane().add(outer);

		frame.setVisible(true);
	}
}
