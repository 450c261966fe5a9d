/*
 * Draws one or more progress values as concentric rings, painted inside an animated icon frame.
 * Progress refs go into a list guarded by list_LOCK, and addProgressRef gives each one colours
 * from the ColorProvider. paintFrame is the per-frame hook overridden from AbstractAnimatedIcon.
 * It may first drop finished refs, then draws each ref's ring from the outside inward, shrinking
 * the diameter by thick per ring until space runs out. When the list is empty it paints the
 * alternate icon instead, and it restores the caller's rendering hints and clip afterwards.
 */
package utils.swing.icons;

import java.awt.BasicStroke;
import java.awt.Color;
import java.awt.Component;
import java.awt.Composite;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.RenderingHints;
import java.awt.Shape;
import java.awt.geom.Arc2D;
import java.awt.geom.Area;
import java.awt.geom.Rectangle2D;
import java.util.LinkedList;

import javax.swing.Icon;

import utils.swing.components.animated.AbstractAnimatedIcon;
import utils.swing.customlaf.QuaneVikLookAndFeel;
import utils.swing.icons.colorproviders.ColorProvider;

/**
 * Displays progress through one or more concentric arcs.
 */
public class CircularProgressIcon extends AbstractAnimatedIcon
{
	private Icon alternate;
	ColorProvider colorProvider;
	/**
	 * Ring pitch in pixels: each ring uses thick of the diameter, and its stroke is thick/2 -
	 * buffer wide.
	 */
	protected int thick = QuaneVikLookAndFeel.scale(20);
	/**
	 * Each ring's radius drops by thick/2 while its stroke is thick/2 - buffer wide, so
	 * neighbouring rings are separated by buffer pixels.
	 */
	private int buffer = 0;
	/**
	 * When true, drawing stops once the remaining diameter is no more than thick, leaving an empty
	 * centre.
	 */
	private boolean forceInnerSpace = true;
	private final int w;
	private final int h;
	private final Object list_LOCK = new Object();
	
	private final LinkedList<ProgressRef> list = new LinkedList<ProgressRef>();
	private boolean drawBackground = true;
	private boolean removeWhenDone = true;
	private boolean baseColorOnValue = false;
	private boolean fadeToTarget = false;
	private boolean drawDebugBorder = false;
	/**
	 * Margin taken off each side of w before the outermost ring is placed.
	 */
	private int outerBuffer = 0;
	private int alpha = 0xff;
	private boolean ignoreWRT = true;

	private boolean hidden = false;
	
	public CircularProgressIcon (int w, int h, ColorProvider colorProvider) 
	{
		// 1000d/24 cast to int is 41, the same value switchOn passes to setFrameInterval.
		super (0, (int) (1000d/24));
		this.w = w;
		this.h = h;
		this.colorProvider = colorProvider;
	}

	public void setForceInnerSpace (boolean b)
	{
		forceInnerSpace = b;
	}
	
	public void setArcDimensions (int thickness, int buffer)
	{
		thick = thickness;
		this.buffer = buffer;
	}
	
	/**
	 * If true will remove a ring once its progress is >= 100%. 
	 * This is the default; set to false if you want the ring to stay.
	 */
	public void setRemoveWhenDone (boolean remove)
	{
		removeWhenDone = remove;
	}
	
	public int getThickness ()
	{
		return thick;
	}

	protected void clearProgressRefs()
	{
		synchronized (list_LOCK)
		{
			list.clear();
		}
	}
	
	/** Will generate foreground and background colors for the ref,
	 * so you don't need to think about them yourself. */
	public void addProgressRef(ProgressRef ref)
	{
		synchronized (list_LOCK)
		{
			list.add(ref);
		}
		generateColorsFor(ref);
	}

	protected void generateColorsFor(ProgressRef ref)
	{
		ref.setForeground(colorProvider.nextColor(0));
		ref.setBackground(colorProvider.nextBackgroundColor(0));
	}
	
	public void setColorProvider(ColorProvider colorProvider)
	{
		this.colorProvider = colorProvider;
	}
	
	/**
	 * Counts how many rings fit across the width, capped by the list size; for example w=100,
	 * outerBuffer=0, thick=20 gives 5.
	 */
	protected int getMaxVisibleRings ()
	{
		int size = w - 2*outerBuffer;
		synchronized (list_LOCK)
		{
			return Math.min(size / thick, list.size());
		}

	}

	public void setUpdateComponent(Component c)
	{
		
	}
	

	@Override
	protected void paintFrame (Component c, Graphics g, int x, int y)
	{
		Graphics2D g2 = (Graphics2D) g;
		RenderingHints renderingHints = g2.getRenderingHints();
		
		try	{
		g2.setRenderingHint(RenderingHints.KEY_FRACTIONALMETRICS, RenderingHints.VALUE_FRACTIONALMETRICS_ON);
		g2.setRenderingHint(RenderingHints.KEY_ALPHA_INTERPOLATION, RenderingHints.VALUE_ALPHA_INTERPOLATION_QUALITY);
		g2.setRenderingHint(RenderingHints.KEY_RENDERING, RenderingHints.VALUE_RENDER_QUALITY);
		g2.setRenderingHint(RenderingHints.KEY_INTERPOLATION, RenderingHints.VALUE_INTERPOLATION_BICUBIC);
		g2.setRenderingHint(RenderingHints.KEY_STROKE_CONTROL, RenderingHints.VALUE_STROKE_PURE);
		g2.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
		synchronized (list_LOCK)
		{
			if (hidden) return;
			if (list.size() == 0)
			{
				if (alternate != null)
				alternate.paintIcon(c, g, x, y);
				return;
			}
				
			if (removeWhenDone)
			{
				// Iterates backward so removing by index does not shift elements that have not
				// been checked yet.
				for (int i = list.size() - 1; i >= 0; i--)
				{
					if (list.get(i).getProgress() >= 1)
					{
						list.remove(i);
					}
				}
			}		
			// With w=100, thick=20, outerBuffer=0, this gives size 89 and add 5.5, so a stroke 10
			// wide centred on the arc spans 0.5 to 99.5 and stays inside the icon.
			double size = w - 2*outerBuffer;
			double add = outerBuffer;
			size -= thick / 2f;
			size -= 1;
			add += thick / 4f;
			add += 0.5d;
			BasicStroke fgStroke = new BasicStroke (thick / 2f - buffer, BasicStroke.CAP_ROUND, BasicStroke.JOIN_MITER);
			BasicStroke bgStroke = new BasicStroke (thick / 2f - buffer, BasicStroke.CAP_BUTT, BasicStroke.JOIN_MITER); 

			// The union covers the top-right quarter and bottom half of the w×w square, and
			// topLeftRect is the remaining quarter; the two are used as alternate clips below.
			float sizef = w;
			Rectangle2D topRightRect = new Rectangle2D.Float(x + sizef/2,y,sizef / 2,sizef / 2);
			Rectangle2D topLeftRect = new Rectangle2D.Float(x,y,sizef /2,sizef / 2);
			Rectangle2D bottomRect = new Rectangle2D.Float(x,y+sizef /2,sizef,sizef / 2);
			Area union =new Area(topRightRect);
			union.add(new Area(bottomRect));
			Composite oldComposite = g2.getComposite();
			try
			{
				for (ProgressRef progressRef : list)
				{
					if (forceInnerSpace && size <= thick) break;
					if (size < 1) break;
					double complete = progressRef.getProgress();
					double start = progressRef.getStart();
					// Arc2D measures degrees counter-clockwise from 3 o'clock, so 90 - 360*p runs
					// clockwise from 12 o'clock; start 0 and complete 0.25 give 90, 0 and extent
					// -90.
					double startAngle = (90 - (360 * start));
					double endAngle = 90 - (360 * complete);
					double extent = endAngle - startAngle;
					if (drawBackground)
					{
						if (baseColorOnValue)
						{						
							g2.setColor (colorProvider.nextBackgroundColor(complete));
						}
						else
						{
							g2.setColor(progressRef.getBackground());
						}
						// Starts at the progress end and sweeps -360 - extent, covering the
						// unfilled remainder; for extent -90 that is -270, from 3 o'clock back
						// round to 12.
						Arc2D.Double aDouble = new Arc2D.Double (add+x,add+y,size,size,endAngle,-360-extent, 0);
						g2.setStroke(bgStroke);
						g2.draw(aDouble);
					}
					
					g2.setStroke(fgStroke);
					if (start < complete)
					{
						if (baseColorOnValue)
						{						
							g2.setColor (colorProvider.nextColor(complete));
						}
						else if (fadeToTarget)
						{
							g2.setColor(getFadeColour(progressRef.getForeground(), progressRef.getBackground(), complete));
						}
						else
						{
							g2.setColor (progressRef.getForeground());
						}
						Shape clip = g2.getClip();
						try
						{
							g2.clip(union);
							
							double extentOffset = 20;
							// The arc starts 20 degrees before the start point, so for a ref
							// starting at 0 the round start cap lies in the clipped-out top-left
							// quarter and the ring begins with a square edge.
							Arc2D.Double aDouble = new Arc2D.Double (add+x,add+y,size,size,startAngle+extentOffset,extent-extentOffset, 0);
							g2.draw(aDouble);
							
							// From about 0.75 the end lies in the top-left quarter hidden by the
							// union clip, so the arc is drawn again clipped to that quarter only.
							// The clip is reset first because clip() intersects, and the union and
							// that quarter do not overlap.
							if (complete > 0.7)
							{
								g2.setClip(clip);
								g2.clip(topLeftRect);
								
								// For start 0 and complete 0.9 this runs from 6 o'clock through
								// -144 degrees, and only the part inside the top-left quarter,
								// with its round end cap, is visible.
								aDouble = new Arc2D.Double (add+x,add+y,size,size,startAngle-180.0,extent+180.0, 0);
								g2.draw(aDouble);
							}
						}
						finally
						{
							g2.setClip(clip);
						}
					}
					// Shrinking the box by thick while moving its corner by thick/2 keeps every
					// ring on the same centre.
					size -= thick;
					add += thick / 2f;
				}
			}
			finally
			{
				g2.setComposite(oldComposite);
			}
		}
		if (drawDebugBorder)
		{
			g2.setStroke(new BasicStroke(1));
			g2.setColor(Color.lightGray);
			g2.drawRect (x, y, w, h);
		}
		} finally
		{
			g2.setRenderingHints(renderingHints);
		}
	}
		
	/**
	 * Blends linearly from background to foreground by complete; a red channel going from 0 to 200
	 * at complete 0.5 gives 100.
	 */
	private Color getFadeColour(Color fg, Color bg, double complete)
	{
		int rDiff = fg.getRed() - bg.getRed();
		int gDiff = fg.getGreen() - bg.getGreen();
		int bDiff = fg.getBlue() - bg.getBlue();
		
		return new Color(bg.getRed() + (int)(complete * rDiff),
							   bg.getGreen() + (int)(complete * gDiff),
							   		bg.getBlue() + (int)(complete * bDiff));
 	}
	
	public void setDrawBackground(boolean drawBackground)
	{
		this.drawBackground = drawBackground;
	}
		
	@Override
	public int getIconWidth()
	{
		return w;
	}

	@Override
	public int getIconHeight()
	{
		return h;
	}

	public void switchOn()
	{		
		setFrameInterval(1000/24);
	}

}
