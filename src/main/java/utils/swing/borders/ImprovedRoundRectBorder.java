/*
 * Paints a rounded-rectangle outline whose insets reserve the shadow insets plus strokeWidth +
 * radius/2 on each side. paintBorder builds the rounded shape and can square its top corners. It
 * then fills the margin with the outer colour, draws graded shadow strokes clipped to each margin
 * strip, fills the band between the shape and the content with the inner colour, and finally
 * strokes the outline. setShadow, setRadius, setWidth and setDraw only store values, which take
 * effect on the next paint.
 */
package utils.swing.borders;

import java.awt.BasicStroke;
import java.awt.Color;
import java.awt.Component;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.Insets;
import java.awt.Paint;
import java.awt.RenderingHints;
import java.awt.Shape;
import java.awt.geom.Area;
import java.awt.geom.Rectangle2D;
import java.awt.geom.RoundRectangle2D;
import java.util.function.Supplier;

import javax.swing.border.Border;

import utils.swing.customlaf.ScaledInsets;

public class ImprovedRoundRectBorder implements Border {

	protected final Color borderColor;
	protected final Color innerColor;
	/**
	 * The outer colour is fetched through the supplier at every paint; the Color constructor wraps
	 * a fixed colour in StaticColorProvider.
	 */
	protected final Supplier<Color> outerColor;
	/**
	 * Stays null until setShadow is called.
	 */
	protected Color shadowColor;
	
	private class StaticColorProvider implements Supplier<Color>{
		private final Color color;
		public StaticColorProvider(final Color colour) {
			this.color = colour;
		}
		@Override
		public Color get() {
			return color;
		}
	}
	
	/**
	 * With the defaults, radius 4 and stroke 4, each side gets an inset of 4 + 4/2 = 6 when there
	 * is no shadow.
	 */
	protected int radius = 4;
	protected int strokeWidth = 4;
	protected Paint overridePaint = null;
	protected Insets shadowInsets = new ScaledInsets(0,0,0,0);
	protected int shadowWidth = 0;
	/**
	 * Saved at the start of paintBorder; setClip intersects each strip with it, and the finally
	 * block restores it.
	 */
	protected Shape currentClip;
	
	/**
	 * In paintBorder, a false tl or tr squares off that top corner.
	 */
	protected boolean tr = true;
	protected boolean br = true;
	protected boolean tl = true;
	protected boolean bl = true;
	
	/**
	 * Resetting to the saved clip before intersecting keeps each strip from being narrowed by the
	 * previous strip's clip.
	 */
	private void setClip(Graphics2D g2d, int x, int y, int w, int h) {
		g2d.setClip(currentClip);
		g2d.clipRect(x, y, w, h);
	}
	
	public ImprovedRoundRectBorder(Color borderColor, Color outerColor, Color innerColor) {
		this.innerColor = innerColor;
		this.outerColor = new StaticColorProvider(outerColor);
		this.borderColor = borderColor;
	}
	
	public ImprovedRoundRectBorder(Color borderColor, Supplier<Color> outerColor, Color innerColor) {
		this.innerColor = innerColor;
		this.outerColor = outerColor;
		this.borderColor = borderColor;
	}
	
	/**
	 * shadowWidth is twice the largest side, so insets of (3,2,5,1) give 10; shadowInsets must be
	 * non-null.
	 */
	public void setShadow(Insets shadowInsets, Color shadowColor) {
		this.shadowInsets = shadowInsets;
		shadowWidth = shadowInsets.top;
		shadowWidth = Math.max(shadowWidth, shadowInsets.bottom);
		shadowWidth = Math.max(shadowWidth, shadowInsets.left);
		shadowWidth = Math.max(shadowWidth, shadowInsets.right);
		shadowWidth *= 2;
		this.shadowColor = shadowColor;
	}
	
	public void setRadius(int radius) {
		this.radius = radius;
	}
	public void setWidth(int strokeWidth) {
		this.strokeWidth = strokeWidth;
	}
	
	@Override
	public Insets getBorderInsets(Component c) {
		// Integer division drops the half, so radius 5 and stroke 4 give 4 + 2 = 6; a shadow top
		// inset of 3 makes the top inset 9.
		int value = strokeWidth+radius/2;
		return new Insets(shadowInsets.top+value, shadowInsets.left+value, shadowInsets.bottom+value, shadowInsets.right+value);
	}

	@Override
	public boolean isBorderOpaque() {
		return false;
	}
	
	/**
	 * Weights every component, alpha included, so mixing black and white with pct1 0.25 and pct2
	 * 0.75 gives 0.75 grey.
	 */
	private static Color getMixedColor(final Color c1, final float pct1, final Color c2, final float pct2) {
		final float[] clr1 = c1.getComponents(null);
		final float[] clr2 = c2.getComponents(null);
		for (int i = 0; i < clr1.length; i++) {
			clr1[i] = clr1[i] * pct1 + clr2[i] * pct2;
		}
		return new Color(clr1[0], clr1[1], clr1[2], clr1[3]);
	}

	/**
	 * Strokes run from width 2*shadowWidth down to 2, each narrower one drawn on top and mixed
	 * closer to fromColor. With shadowWidth 6 (sw 12), i=12 gives pct 0 (pure toColor) and i=2
	 * gives 10/11.
	 */
	private static void paintBorderShadow(Graphics2D g2, int shadowWidth, Shape clipShape, Color fromColor, Color toColor) {
		int sw = shadowWidth*2;
		for (int i = sw; i >= 2; i -= 2) {
			final float pct = (float)(sw - i) / (sw - 1);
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
		final Insets insets = getBorderInsets(c);
		
		// RoundRectangle2D takes the arc diameter, so radius 4 gives 12.
		int arc = radius*3;
		
		Graphics2D g2 = (Graphics2D)g;
		currentClip = g2.getClip();
		try {
			g2.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
			g2.setRenderingHint(RenderingHints.KEY_RENDERING, RenderingHints.VALUE_RENDER_QUALITY);
			int offset=0;
			// Odd stroke widths add one pixel to the shape's width and height; for example, width
			// 3 gives offset 1.
			if (strokeWidth%2 != 0) {
				offset = 1;
			}
			// The shape sits half a stroke inside the shadow insets. For example, width 100,
			// stroke 4 and no shadow give x+2 and a shape width of 95.
			final Shape shape = new RoundRectangle2D.Double(x+(strokeWidth/2.0) + shadowInsets.left, y+(strokeWidth/2.0) + shadowInsets.top, 
					width-strokeWidth-shadowInsets.left-shadowInsets.right-1+offset, height-strokeWidth-shadowInsets.top-shadowInsets.bottom - 1+offset, arc, arc);
			
			final Area borderShape = new Area(shape);
			final Rectangle2D bounds2D = borderShape.getBounds2D();
			// Unioning a 2*radius square at a corner squares that corner off; only the top corners
			// are handled here.
			if(!tl){
				Shape s = new Rectangle2D.Double(bounds2D.getX(),bounds2D.getY(),radius*2,radius*2);
				borderShape.add(new Area(s));
			}
			if(!tr){
				Shape s = new Rectangle2D.Double(bounds2D.getX() + bounds2D.getWidth() - radius*2,bounds2D.getY(),radius*2,radius*2);
				borderShape.add(new Area(s));
			}
			// Fills the four inset strips (left, top, bottom, right) with the outer colour.
			if(outerColor!=null){
				g2.setColor(outerColor.get());
				g2.fillRect(x,y,insets.left,height);
				g2.fillRect(x,y,width,insets.top);
				g2.fillRect(x,height-insets.bottom,width,insets.bottom);
				g2.fillRect(width-insets.right, y, insets.right,height);
			}
			if (shadowExists()) {
				// The added and subtracted shadow insets cancel, so the shadow shape sits
				// shadowWidth/2 inside the half-stroke position and spans the full width less
				// stroke and shadowWidth.
				final Shape shadowShape = new RoundRectangle2D.Double(
						x+(strokeWidth/2.0f)+shadowInsets.left+(shadowWidth/2.0f)-shadowInsets.left, //x
						y+(strokeWidth/2.0f)+shadowInsets.top+(shadowWidth/2.0f)-shadowInsets.top, //y
						width-strokeWidth-shadowInsets.left-shadowInsets.right-1+offset-shadowWidth+shadowInsets.left+shadowInsets.right, //w
						height-strokeWidth-shadowInsets.top-shadowInsets.bottom-1+offset-shadowWidth+shadowInsets.top+shadowInsets.bottom, //h
						arc, arc);
               
				// Each shadow pass is clipped to one margin strip, keeping the shadow out of the
				// content area. outerColor.get() is called here without a null check, so a shadow
				// requires a non-null supplier.
				setClip(g2, 0, 0, width, insets.top);
				paintBorderShadow(g2, shadowWidth, shadowShape, shadowColor, outerColor.get());
				setClip(g2, 0, insets.top, insets.left, height-insets.top);
				paintBorderShadow(g2, shadowWidth, shadowShape, shadowColor, outerColor.get());
				setClip(g2, insets.left, height-insets.bottom, width-insets.left, insets.bottom);
				paintBorderShadow(g2, shadowWidth, shadowShape, shadowColor, outerColor.get());
				setClip(g2, width-insets.right, insets.top, insets.right, height-insets.top-insets.bottom);
				paintBorderShadow(g2, shadowWidth, shadowShape, shadowColor, outerColor.get());
			}

			g2.setStroke(new BasicStroke(strokeWidth));
			if (innerColor != null) {
				// Filling the whole shape clipped to the four band strips colours the inside of
				// the rounded corners while leaving the content area untouched.
				final int borderX = x + shadowInsets.left;
	            final int borderY = y + shadowInsets.top;
	            final int borderWidth = width - shadowInsets.left - shadowInsets.right;
	            final int borderHeight = height - shadowInsets.top - shadowInsets.bottom;
	            // Each side works out to strokeWidth + radius/2, the inset without the shadow
	            // part.
	            final Insets borderInsets = new Insets(insets.top - shadowInsets.top,
	                  insets.left - shadowInsets.left, insets.bottom - shadowInsets.bottom, insets.right - shadowInsets.right);
	            
	            g2.setColor(innerColor);
	            setClip(g2, borderX, borderY, borderWidth, borderInsets.top);
	            g2.fill(borderShape);
	            setClip(g2, borderX, borderY, borderInsets.left, borderHeight);
	            g2.fill(borderShape);
	            setClip(g2, borderX + borderWidth - borderInsets.right, borderY, borderInsets.right, borderHeight);
	            g2.fill(borderShape);
	            setClip(g2, borderX, (height - insets.bottom), borderWidth, borderInsets.bottom);
	            g2.fill(borderShape);
			}
			// The outline clip covers the full border rectangle, so the stroke is not cut by the
			// strips used earlier.
			setClip(g2, x, y, width, height);
			g2.setColor(borderColor);
			// When set, overridePaint replaces borderColor for the outline.
			if (overridePaint != null) {
				g2.setPaint(overridePaint);
			}
            g2.draw(borderShape);
		}finally {
			// Only the clip is restored; the rendering hints, colour, paint and stroke stay set on
			// g.
			g2.setClip(currentClip);
		}
	}

	/**
	 * Arguments run in the order top-left, top-right, bottom-left, bottom-right.
	 */
	public void setDraw(boolean tl, boolean tr, boolean bl, boolean br) {
		this.tl = tl;
		this.tr = tr;
		this.bl = bl;
		this.br = br;
	}
	
}
