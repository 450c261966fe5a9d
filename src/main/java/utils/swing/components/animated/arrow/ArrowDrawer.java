/*
 * Paints two arcs half a turn apart, optionally with triangular heads, rotated by an angle taken
 * from the wall clock. Repeated repaints therefore show them turning once every two seconds. Both
 * figures are built in one shared path and rotated by one shared transform, so an instance holds
 * mutable drawing state between calls. On a Retina Mac the graphics are scaled by half and every
 * coordinate is doubled, so the larger arc is drawn at device resolution.
 */
package utils.swing.components.animated.arrow;

import java.awt.BasicStroke;
import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.RenderingHints;
import java.awt.geom.AffineTransform;
import java.awt.geom.Arc2D;
import java.awt.geom.GeneralPath;

import utils.ostools.osx.OSMac;
import utils.swing.customlaf.QuaneVikLookAndFeel;

public class ArrowDrawer
{
	/**
	 * Unscaled, the head triangle is (8,0), (8,6), (11,3).
	 */
	private static final int x[] = QuaneVikLookAndFeel.scale(new int[]{8,8,11});
	private static final int y[] = QuaneVikLookAndFeel.scale(new int[]{0,6,3});
	private static final BasicStroke stroke = new BasicStroke(1.0f,BasicStroke.CAP_BUTT,BasicStroke.JOIN_BEVEL);
	private static final BasicStroke strokeThicker = new BasicStroke(1.5f,BasicStroke.CAP_BUTT,BasicStroke.JOIN_BEVEL);
	private final AffineTransform transform = new AffineTransform();
	/**
	 * The arc starts at 65 degrees and spans 140; the second pass, rotated by pi, draws the
	 * opposite side.
	 */
	private final Arc2D arc = new Arc2D.Float(QuaneVikLookAndFeel.scale(3),QuaneVikLookAndFeel.scale(3),QuaneVikLookAndFeel.scale(10),QuaneVikLookAndFeel.scale(10),65,140,Arc2D.OPEN);
	private final Arc2D arcRetina = new Arc2D.Float(QuaneVikLookAndFeel.scale(6),QuaneVikLookAndFeel.scale(6),QuaneVikLookAndFeel.scale(20),QuaneVikLookAndFeel.scale(20),65,140,Arc2D.OPEN);
	private final GeneralPath path = new GeneralPath();
	private final boolean drawHeads;
	private Color foreground;


	public ArrowDrawer(boolean drawHeads)
	{
		this.drawHeads = drawHeads;

		if (drawHeads)
			this.foreground = Color.DARK_GRAY;
		else this.foreground = new Color(78,116,160);
	}

	public ArrowDrawer(boolean drawHeads, Color foreground)
	{
		this(drawHeads);
		// A null color passed here replaces the default with null.
		this.foreground = foreground;
	}

	public void setForeground(Color foreground)
	{
		this.foreground = foreground;
	}

	protected void paintForeground(Graphics2D g,int xOffset,int yOffset,int width,int height)
	{
		AffineTransform oldTransform = g.getTransform();
		int factor = 1;

		if (OSMac.isOSXRetina())
		{	
			factor = 2;
			// Halving the scale while doubling the offsets and the factor keeps the figure the
			// same on-screen size, but lets the arc be drawn at twice the pixel density.
			g.scale(0.5,0.5);

			xOffset *= 2;
			yOffset *= 2;
		}
		
		try
		{
			g.setColor(foreground);
			g.setStroke(new BasicStroke(QuaneVikLookAndFeel.scale(1f)));

			g.translate(xOffset,yOffset);

			g.setRenderingHint(RenderingHints.KEY_ANTIALIASING,RenderingHints.VALUE_ANTIALIAS_ON);
			g.setRenderingHint(RenderingHints.KEY_STROKE_CONTROL,RenderingHints.VALUE_STROKE_PURE);

			long period = 2000;

			if (drawHeads)
				g.setStroke(stroke);
			else g.setStroke(strokeThicker);
									
			// Example: at 2500 ms, 2500 % 2000 = 500, so the angle is 500/2000 * 2pi = pi/2.
			float time = System.currentTimeMillis() % period;
			float angle = (time / (float)period) * 2 * (float)Math.PI;

			for (int i=0;i<2;i++)
			{
				// The rotation center is the middle of the area in current units. For example,
				// width 16 on Retina gives 16*2/2 = 16.
				transform.setToRotation(angle + i * Math.PI,width*factor/2.0f,height*factor/2.0f);

				if (drawHeads)
				{
					path.reset();

					path.moveTo(x[0] * factor,y[0] * factor);
					path.lineTo(x[1] * factor,y[1] * factor);
					path.lineTo(x[2] * factor,y[2] * factor);
					path.lineTo(x[0] * factor,y[0] * factor);

					path.transform(transform);
					g.fill(path);
				}

				// The path is shared and would otherwise keep the head and earlier segments.
				path.reset();

				if (OSMac.isOSXRetina())				
					path.append(arcRetina.getPathIterator(transform),false);
				else path.append(arc.getPathIterator(transform),false);
				
				g.draw(path);
			}

			g.translate(-xOffset,-yOffset);
		}
		finally
		{
			// Restoring the transform undoes the scale and the translate even if drawing throws.
			// The color, stroke and rendering hints stay changed on g.
			g.setTransform(oldTransform);
		}
	}
}
