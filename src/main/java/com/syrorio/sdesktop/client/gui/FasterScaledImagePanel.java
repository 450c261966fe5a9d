package com.syrorio.sdesktop.client.gui;

import com.syrorio.CentralDebugging;
import com.syrorio.tests.TestTreeModel;

import java.awt.AlphaComposite;
import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Composite;
import java.awt.Dimension;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.Point;
import java.awt.Rectangle;
import java.awt.RenderingHints;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.MouseEvent;
import java.awt.event.MouseListener;
import java.awt.geom.AffineTransform;
import java.awt.image.BufferedImage;
import java.io.File;
import java.io.IOException;

import javax.imageio.ImageIO;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JSlider;
import javax.swing.JToggleButton;
import javax.swing.ScrollPaneConstants;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;

import utils.swing.customlaf.QuaneVikFrame;

public class FasterScaledImagePanel extends JPanel
{
	private BufferedImage image;
	private BufferedImage subImage = null;
	public static final int SCALE_MODE_NONE 			= 0; // no scaling - normal drawing
	public static final int SCALE_MODE_FIT_HEIGHT	 	= 1;  // fit to reflect the image height
	public static final int SCALE_MODE_FIT_ALL 			= 2;  // fit to reflect the whole image
	public static final int SCALE_MODE_CUSTOM 			= 3;  // custom scaling factor is used
	
	private static final boolean SCALE_TO_ALLOW_FOR_SCROLL_BAR = true;
	
	private int scaleMode = SCALE_MODE_NONE;
	
	/**
	 * The current scaling factor in use (the ratio applied when drawing the image).<br>
	 * A scaling factor of 1 means normal image scaling and draw: 
	 * no scaling will be done and the actual image size will be observed.<br>
	 * <br>
	 * <b>Constraints:</b>
	 * <li><code> 0 <= inUseScalingFactor</code></li>
	 */
	private double inUseScalingFactor = 1;
	
	/**
	 * The requested scaling factor in use.<br>
	 * 0 means fit to container size (which will be more, 1.0, or less, 0.5, than 1.0)<br>
	 * 0.333333 means from 0, go 33% of the way to  full image resolution.  To 50% of the way for 0.5.  100% is 1.0. Requested scales are allowed to be higher than 1.0<br>
	 */
	private double requestedScale = 1.0d;

	/**
	 * The scroll pane containing this panel
	 */
	private JScrollPane scrollPane;
	
	private boolean drawGrayScale = false;
	
	private Rectangle cropArea = null;

	public FasterScaledImagePanel(JScrollPane pane)
	{
		this.scrollPane = pane;
	}
	
	public FasterScaledImagePanel(BufferedImage image, JScrollPane pane)
	{
		this(pane);
		this.setImage(image);
	}

	public int getScaleMode()
	{
		return scaleMode;
	}
	
	public double getRequestedScalingFactor()
	{
		return this.requestedScale;
	}
	
	public double getInUseScalingFactor()
	{
		return inUseScalingFactor;
	}
	
	public void setGrayScale(boolean grayScale)
	{
		this.drawGrayScale = grayScale;
		repaint();
	}

	/** Set the scale mode to be in use. Both the scrollPane and this panel are updated 
	 * with this information. 
	 * @param mode <li>Constants {@link #SCALE_MODE_NONE}, </li><li>{@link #SCALE_MODE_FIT_HEIGHT}, </li><li>{@link #SCALE_MODE_CUSTOM}</li> or <li>{@link #SCALE_MODE_FIT_ALL} </li>
	 * */
	public void setScaleMode(int mode)
	{
		//scroll bars shown only as needed
		this.scrollPane.setHorizontalScrollBarPolicy(ScrollPaneConstants.HORIZONTAL_SCROLLBAR_AS_NEEDED);
		this.scrollPane.setVerticalScrollBarPolicy(ScrollPaneConstants.VERTICAL_SCROLLBAR_AS_NEEDED);

		// FIT_HEIGHT and CUSTOM keep requestedScale. Fit-height recomputes it while scaling, and
		// custom sets it through setCustomScaleMode.
		switch (mode) {
		case SCALE_MODE_NONE:
			this.requestedScale = 1.0;
			this.notifyScalingFactorChange(this.requestedScale);
			break;
		case SCALE_MODE_FIT_ALL:
			this.requestedScale = 0.0;
			this.notifyScalingFactorChange(this.requestedScale);
			break;
		case SCALE_MODE_FIT_HEIGHT:
			//NOOP
		}
		
		// Stored before adjustSize so the revalidation already sees the new mode in
		// getPreferredSize.
		this.scaleMode = mode;
		adjustSize();
	}
	
	public Dimension getPreferredSize()
	{
		double ratio = this.getScalingRatio();
		if (this.cropArea == null)
		{
			if (this.image != null)
			{
				int imageWidth 	= (int) (ratio * this.image.getWidth());
				int imageHeight = (int) (ratio * this.image.getHeight());
				return new Dimension(imageWidth, imageHeight);
			}
			else
				return new Dimension(0,0);
		}
		else
		{
			// With a crop only the crop rectangle is sized, matching what getImageToDraw returns.
			int imageWidth 	= (int) (ratio * this.cropArea.getWidth());
			int imageHeight = (int) (ratio * this.cropArea.getHeight());
			return new Dimension(imageWidth, imageHeight);
		}
	}
	
	/**
	 * Set the scaling mode: use a custom scale factor mode.<br>
	 * @param scaleFactor 1 shows the actual image resolution, less than 1 a smaller resolution, more than 1 more than the actual resolution of the image
	 */
	public void setCustomScaleMode(double scaleFactor)
	{
		this.scaleMode = SCALE_MODE_CUSTOM;
		// Values below 1 are not applied directly: getScalingRatio reads them as a position
		// between fit-all and actual size, and negative ones as a pixel margin.
		this.requestedScale = scaleFactor;
		adjustSize();
	}

	public Rectangle getCropArea()
	{
		return this.cropArea;
	}

	public void setCropArea(Rectangle cropArea)
	{
		this.cropArea = cropArea;
		// A crop change discards subImage so that getImageToDraw uses the new crop.
		subImage = null;
		
		adjustSize();
	}

	private void adjustSize()
	{
		// Revalidating the viewport makes the scroll pane re-read getPreferredSize and decide on
		// scroll bars for the new scale.
		scrollPane.getViewport().revalidate();
		scrollPane.getViewport().repaint();
	}

	/**
	 * Expresses the fit-height factor on the requestedScale scale, where 0 is fit-all and 1 is
	 * actual size. Image 2000x1000 in 800x600: target 0.6, fit-all 0.4, result (0.6-0.4)/0.6 =
	 * 0.333. A fit-all factor of exactly 1 gives 0/0, NaN.
	 */
	private static double getScaleForFitHeight(double imageWidth, double imageHeight,
			Dimension viewportSize) {
		double targetFactor = viewportSize.getHeight()/imageHeight;
		//Max factor is 1.0 so the image is not "stretched" to fit containers of larger size
		targetFactor = Math.min(targetFactor, 1d);
		//the fit all factor
		double fitAllFactor = Math.min(viewportSize.getWidth()/imageWidth, viewportSize.getHeight()/imageHeight);
		//Now have 0 mean fitAllFactor and 1 mean targetFactor
		return (targetFactor - fitAllFactor)/(1 - fitAllFactor);
	}

	/** Get the scaling percentage to reflect the image height */
	private double getResolutionPercentageToFitHeight(Dimension viewportSize)
	{
		BufferedImage imageToDraw = getImageToDraw();
		
		if (imageToDraw == null)
			return 1.0;

		double imageWidth = imageToDraw.getWidth()*fixedScalingFactor; //get the current width zoom
		double imageHeight = imageToDraw.getHeight()*fixedScalingFactor;
		double previousRequestedScale = requestedScale;
		viewportSize = new Dimension(viewportSize); //copy the dimension so we don't change the original
		
		if (!scrollPane.getHorizontalScrollBar().isVisible())
		{
			double scrollBarHeight = scrollPane.getHorizontalScrollBar().getPreferredSize().getHeight();
			double imageRatio = imageWidth/imageHeight;
			double viewportRatio = viewportSize.getWidth()/viewportSize.getHeight();
			
			// Positive when the viewport is relatively narrower than the image, so fitting the
			// height would overflow the width and bring up the horizontal scroll bar. Negative
			// when there is spare width.
			double factor = (1.0-viewportRatio/imageRatio);
			/*
			 * Scale to facto 1 if we need to scroll at most scaledown:
			 * scrolling is not expected to be nice so just make the image bigger (over the whole of the available viewport)
			 */
			final double maxToScaleDownFrom = 0.05; //5% of image height to scale down from
			final double limitToReachPlateau = 0.02;
			
			final double overflow = 2*scrollBarHeight/viewportSize.getHeight();
			
			// Only a near-match of aspect ratio reserves room for the horizontal scroll bar.
			// Factor must lie between -maxToScaleDownFrom and overflow; a 15 px bar in a 600 px
			// viewport gives overflow 0.05. Outside that band factor becomes 0 and nothing is
			// reserved.
			if (factor<=overflow && factor>=-maxToScaleDownFrom)
			{
				if (factor<0)
				{
					//we have to provide enough room to show the horizontal the scroll bar
					//if factor is <0, we need to scale DOWN to take into account the scroll bar size only when 
					//it does not exceed a predetermined value
					factor = Math.abs(factor);
					if (factor<maxToScaleDownFrom)
					{
						// Below limitToReachPlateau the full bar height is reserved. Between 0.02
						// and 0.05 the share falls linearly to 0, so 0.035 gives 0.5.
						if (factor<limitToReachPlateau)
						{
							factor = 1.0; //plateau - we don't really need to scale up 
						}
						else
						{
							//we need to go from 1 (factor = 0) to 0 (factor = maxToScaleDownFrom)
							factor = 1 - 
									(factor-limitToReachPlateau)/(maxToScaleDownFrom-limitToReachPlateau);
						}
						factor = Math.max(factor, 0);
						factor = Math.min(factor, 1);
					}
				}
				else
				{
					//we don't really need to scale up
					factor = 1;
				}
			}
			else
				factor = 0;
			
			if (factor>0)
			{
				// Negative on purpose: it shrinks the height used for fitting, and getTranslation
				// adds half of it to y. Factor 0.5 with a 15 px bar gives -8, so the image is
				// fitted to 8 px less and raised 4 px.
				yOffsetForScrollbar = -Math.ceil(factor*scrollBarHeight);
				viewportSize.height+=yOffsetForScrollbar;
			}
		}
		else
		{
			yOffsetForScrollbar = 0;
		}
		
		double targetFactor = viewportSize.getHeight()/imageHeight;
		//So if viewport >= image height, scale to bring it to 1.0
		targetFactor = Math.min(targetFactor, 1d);
		// requestedScale is rewritten here after getScalingRatio has recorded
		// previousRequestedScale. The next call therefore sees a change and recalculates once more
		// before the cache holds.
		requestedScale = getScaleForFitHeight(imageWidth, imageHeight, viewportSize);
		if (previousRequestedScale != this.requestedScale)
			notifyScalingFactorChange(requestedScale);
		// Returned without fixedScalingFactor, which the caller multiplies in. Capped at 1, so a
		// tall viewport never stretches the image.
		return targetFactor;
	}
	
	/**
	 * The previous scaling mode (scale to height, scale to fit, custom...)
	 */
	private int previousScaleMode = SCALE_MODE_NONE;
	/**
	 * The previously requested scale, see {@link #requestedScale}
	 */
	private double previousRequestedScale = 0d;
	protected double yOffsetForScrollbar = 0;
	
	/**
	 * Get the scaling ratio (resolution percentage to use for scaling the actual image).<br>
	 * Use this percentage to multiply the vnc image size for scaling.<br>
	 * The scaling percentage is calculated from the current scaling mode {@link #getScaleMode} 
	 * and the current image in use. If any of those change, recalculate the scale ratio, else use the cached value.
	 */
	protected double getScalingRatio()
	{
		BufferedImage imageToDraw = getImageToDraw();

		if (imageToDraw == null)
			return 1.0;

		double imageWidth = imageToDraw.getWidth()*fixedScalingFactor; //get the current width zoom
		double imageHeight = imageToDraw.getHeight()*fixedScalingFactor;

		//get the scroll bar viewport dimensions
		Dimension viewportSize = scrollPane.getViewport().getSize();

		// The cache key covers every input of the result. Image sizes already include
		// fixedScalingFactor, so changing that factor also forces a recalculation.
		if (imageWidth==previousImageWidth &&
				imageHeight==previousImageHeight &&
				viewportSize.width==previousViewPortWidth&&
				viewportSize.height==previousViewPortHeight&&
				previousScaleMode == this.scaleMode &&
				previousRequestedScale == this.requestedScale
			)
		{
			return inUseScalingFactor;
		}
		
		//Recalculate scaling only if something changed
		previousScaleMode = this.scaleMode;
		previousImageWidth = imageWidth;
		previousImageHeight = imageHeight;
		previousViewPortWidth = viewportSize.width;
		previousViewPortHeight = viewportSize.height;
		previousRequestedScale = this.requestedScale; 

		if (CentralDebugging.SCR_VERBOSE_SCALING)
			System.out.println("[CentrePanel] Scaling, resolutionPercentage = "+inUseScalingFactor);

		if (CentralDebugging.SCR_VERBOSE_SCALING)
			System.out.println("[CentrePanel] Scaling, image w, h = "+imageWidth+","+imageHeight);

		if (CentralDebugging.SCR_VERBOSE_SCALING)
			System.out.println("[CentrePanel] Scaling, centre panel w, h = "+viewportSize.getWidth()+","+
					viewportSize.getHeight());

		// Only the fit-height path sets a scroll bar offset; every other mode draws without one.
		yOffsetForScrollbar = 0;
		if (this.scaleMode == SCALE_MODE_FIT_HEIGHT)
		{
			inUseScalingFactor = getResolutionPercentageToFitHeight(viewportSize);
		}
		else 
		if (requestedScale<1.0)
		{
			double viewportWidth 	= viewportSize.getWidth();
			double viewportHeight 	= viewportSize.getHeight();
			
			// A negative request means fit-all with a margin. The viewport is reduced by that many
			// pixels, and Math.max below turns the request into 0.
			if (requestedScale<0.0)
			{
				viewportWidth+=requestedScale; //viewport is shrunk by -requestedScale pixels
				viewportHeight+=requestedScale;
			}
			/*
			 * Get the smallest scaling factor; all scaling factors are calculated against the original
			 * dimensions. The image is never scaled up here: the factor is at most 1 
			 */
			double factor = Math.min(viewportWidth/imageWidth, viewportHeight/imageHeight);
			factor = Math.min(factor, 1d);
			/*
			 * From factor (0%) to 1 (100%), scale "requestedScale" % to "factor" and 
			 * "1-requestedScale" () from 1 (100%) to factor.
			 */
			double step = 1-factor;
			// A 1600x1200 image in an 800x600 viewport gives factor 0.5. requestedScale 0.5 then
			// yields 0.5 + 0.5*0.5 = 0.75, and 0 yields 0.5, fit-all.
			this.inUseScalingFactor = factor + step*Math.max(0, requestedScale); 
		}
		else
			//scale to the desired factor
			this.inUseScalingFactor = requestedScale;
		
		//apply the fixed scaling factor
		inUseScalingFactor*=fixedScalingFactor;
		
		if (CentralDebugging.SCR_VERBOSE_SCALING)
			System.out.println("[CentrePanel] Scaling, resolutionFactor = "+inUseScalingFactor);

		return inUseScalingFactor;
	}

	/**
	 * Template method, allows subclasses to be notified when the scaling factor is updated.<br>
	 * The scaling factor might be requested to be 0, but that does not mean that will be immediately 
	 * of the new factor to use ({@link #getInUseScalingFactor}.
	 * @param requestedFactor the new requested scale: 0 means fit all, 1 the actual image size
	 */
	protected void notifyScalingFactorChange(double requestedFactor) {
		// NOOP
	}

	/**
	 * Temporary storage for resolution. Use restoreResolutionSettings.
	 */
	private double cachedInUseScalingFactor;
	private int cachedScaleMode;

	/**
	 * Cache the current scaling mode and factor, so they can be restored later with {@link #restoreResolutionSettings}
	 */
	protected void cacheResolutionSettings()
	{
		// Stores the requested scale, not the in-use factor, because restoring feeds it back
		// through setCustomScaleMode.
		cachedInUseScalingFactor = this.getRequestedScalingFactor();
		cachedScaleMode = this.getScaleMode();
	}

	/**
	 * Restore a previously set scaling mode and factor ({@link #cacheResolutionSettings})
	 */
	protected void restoreResolutionSettings()
	{
		// Other modes go through setScaleMode, which resets requestedScale to 1 for NONE and 0 for
		// FIT_ALL.
		if (cachedScaleMode == SCALE_MODE_CUSTOM)
			setCustomScaleMode(cachedInUseScalingFactor);
		else
			setScaleMode(cachedScaleMode);
	}
	
	@Override
	public void paintComponent(Graphics g)
	{
		Graphics2D g2d = (Graphics2D) g;
		
		super.paintComponent(g);
		//init the transformer
		BufferedImage imageToDraw = getImageToDraw();
		if(imageToDraw != null)
		{
			AffineTransform oldTransform = g2d.getTransform();
			Composite oldComposite = g2d.getComposite();
			Point translation = new Point();

			try
			{
				// Draws with the SRC rule at 0.6 alpha, replacing what is beneath with the image
				// at 60% opacity.
				if (this.drawGrayScale)
					g2d.setComposite(AlphaComposite.getInstance(AlphaComposite.SRC, 0.6f));
				
				//use bilinear interpolation when scaling
				g2d.setRenderingHint(RenderingHints.KEY_INTERPOLATION, RenderingHints.VALUE_INTERPOLATION_BILINEAR);

				double ratio = getScalingRatio();
				
				getTranslation(translation);

				//translate graphics and scale it first, then draw the image
				g2d.translate(translation.x, translation.y);
				AffineTransform preScaleTransform = g2d.getTransform();
				g2d.scale(ratio, ratio);
				
				g.drawImage(imageToDraw,
						0, 0, //incude translate and scale in graphics
						null);

				g2d.setTransform(preScaleTransform);
			}
			finally
			{
				// Restoring in finally keeps the shared Graphics from staying scaled or
				// translucent if drawing throws.
				g2d.setTransform(oldTransform);
				g2d.setComposite(oldComposite);
			}
		}
		// Called with the restored Graphics and zero offsets, even when there is no image.
		drawRelativeInformation(g2d, 0, 0);
	}
	
	/**
	 * Template method, allowing subclasses to draw information relative to this panel and not just the image.<br>
	 * Draw that information by using the received second panel point of translation.
	 * @param g2d
	 * @param xoffset
	 * @param yoffset
	 */
	protected void drawRelativeInformation(Graphics2D g2d, int xoffset, int yoffset)
	{
		//NOOP
	}

	/** Get the translation required to centre the image */
	private void getTranslation(Point pt)
	{
		double ratio = getScalingRatio();
		BufferedImage imageToDraw = getImageToDraw();

		if (imageToDraw == null)
			return;

		Dimension viewportSize = scrollPane.getViewport().getSize();

		double scaledImageWidth = ratio * imageToDraw.getWidth();
		double scaledImageHeight = ratio * imageToDraw.getHeight();



		// Centres only on an axis where the image is smaller than the viewport. Otherwise that
		// coordinate stays 0, so scrolling starts at the image edge.
		if (viewportSize.width > scaledImageWidth)
		{
			//centre horizontally
			pt.x = (int) Math.max(((viewportSize.width - scaledImageWidth) / 2d),0);
		}
		if (viewportSize.height > scaledImageHeight)
		{
			//centre vertically
			pt.y = (int)Math.max(((viewportSize.height - scaledImageHeight) / 2d),0);
		}
		// The compound assignment truncates to int. yOffsetForScrollbar is zero or negative,
		// raising the image by half the reserved height.
		pt.y+=yOffsetForScrollbar/2;
	}
	
	/** Translate everything to ((0,0)=top left corner of the original image - e.g before any crop occurs) */
	public Point scaledToOriginal(Point point)
	{
		Point translation = new Point();
		
		getTranslation(translation);
		point.x-= translation.x;
		point.y-= translation.y; 

		
		double ratio = getScalingRatio();
		// Truncates toward zero, and point is changed in place. The crop offset is added after
		// unscaling because cropArea is in original-image pixels.
		point.x = (int) (point.x/ratio);
		point.y = (int) (point.y/ratio);
		
		//if there is a crop area, need to translate the point
		if (this.cropArea != null)
		{
			point.x+=cropArea.x;
			point.y+=cropArea.y;
		}
		
		//TESTING
		originalToScaled(new Point(point));
		//TESTING
		
		return point;
	}
	
	public Point originalToScaled(Point point)
	{
		if (this.cropArea != null)
		{
			point.x-=cropArea.x;
			point.y-=cropArea.y;
		}
		
		double ratio = getScalingRatio();
		// Reverses scaledToOriginal in the opposite order: crop, then scale, then translate. The
		// compound assignment truncates to int.
		point.x*=ratio;
		point.y*=ratio;

		Point translation = new Point();
		
		getTranslation(translation);
		point.x+=translation.x;
		point.y+=translation.y; 

		return point;
	}
	
	/*
	 * left, top      right, top
	 * 0, 0          800,0
	 * left, bottom   right, bottom
	 * 0, 500	    800,500
	 */
	public Rectangle originalToScaled(Rectangle r)
	{
		// Both corners are converted so width and height follow the scale and its truncation. r
		// itself is changed and returned.
		Point origin = r.getLocation();
		Point extent = new Point(origin.x + r.width, origin.y + r.height);
		
		originalToScaled(origin);
		originalToScaled(extent);
		
		r.setLocation(origin);
		r.setSize(extent.x-origin.x, extent.y-origin.y);
		return r;
	}

	public Rectangle scaledToOriginal(Rectangle r)
	{
		Point origin = r.getLocation();
		Point extent = new Point(origin.x + r.width, origin.y + r.height);
		
		scaledToOriginal(origin);
		scaledToOriginal(extent);
		
		r.setLocation(origin);
		r.setSize(extent.x-origin.x, extent.y-origin.y);
		return r;
	}
	
	public Rectangle restrictToImageOrCropArea(Rectangle area)
	{
		if (this.image == null)
			return area;
		
		if (this.cropArea == null)
		{
			Rectangle bounds = new Rectangle(0,0,image.getWidth(),image.getHeight());
			// Rectangle.intersection gives a negative width or height when area does not overlap,
			// so check isEmpty on the result.
			return bounds.intersection(area);
		}
		else
		{
			return cropArea.intersection(area);
		}
	}

	public void setImage(BufferedImage image)
	{
		// Nothing is revalidated or repainted here, and subImage is left as it is.
		this.image = image;
		
		if (image!=null)
			image.setAccelerationPriority(1.0f); //use of hardware 
	}

	@Override
	public void setBackground(Color c)
	{
		super.setBackground(c);
		// The JPanel constructor's look-and-feel setup calls this override before scrollPane is
		// assigned.
		if (scrollPane != null)
			scrollPane.getViewport().setBackground(Color.black);
	}
	
	public static void main(String [] args) throws IOException
	{
		String [] example = TestTreeModel.getMachineDetails()[0];
		String screenShotImage = "/Users/exampleuser/Desktop/me.jpg";

		final String name = example[0];
		BufferedImage test = ImageIO.read(new File(screenShotImage));
		
		BufferedImage bigScreen = new BufferedImage(test.getWidth(), test.getHeight(), BufferedImage.TYPE_INT_ARGB); 

		Graphics2D g2d = bigScreen.createGraphics();
		try
		{
			g2d.drawImage(test, 0, 0, null);
		}
		finally
		{
			g2d.dispose();
			
		}
		
		QuaneVikFrame frame = QuaneVikFrame.getTestFrame();

		JScrollPane pane = new JScrollPane();
		final FasterScaledImagePanel imagePanel =new FasterScaledImagePanel(pane);
		imagePanel.setImage(bigScreen);
		imagePanel.setBackground(Color.black);
		imagePanel.setScaleMode(SCALE_MODE_FIT_HEIGHT);
		imagePanel.setFixedScalingFactor(2);
		pane.setViewportView(imagePanel);
		
		imagePanel.addMouseListener(new MouseListener() {
			
			@Override
			public void mouseReleased(MouseEvent e) {
				System.out.println("Source:"+e.getPoint()+" -> "+imagePanel.scaledToOriginal(e.getPoint()));
			}
			
			@Override
			public void mousePressed(MouseEvent e) {
		
				
			}
			
			@Override
			public void mouseExited(MouseEvent e) {
	
				
			}
			
			@Override
			public void mouseEntered(MouseEvent e) {

				
			}
			
			@Override
			public void mouseClicked(MouseEvent e) {
			}
		});

		JPanel allContent = new JPanel(new BorderLayout());
		allContent.add(pane, BorderLayout.CENTER);
		
		final JSlider slider = new JSlider(50,150,100);
		slider.setMinorTickSpacing(1);
		slider.addChangeListener(new ChangeListener() {
			
			@Override
			public void stateChanged(ChangeEvent e) {
				double d;
				d= slider.getValue();
				d/=100;
				imagePanel.setCustomScaleMode(d);
				
			}
		});
		allContent.add(slider, BorderLayout.SOUTH );
		
		final JToggleButton crop = new JToggleButton("Crop");
		crop.addActionListener(new ActionListener() {
			
			@Override
			public void actionPerformed(ActionEvent e) {
				if (crop.isSelected())
				{
					//crop 500x500 from 800,200
					imagePanel.setCropArea(new Rectangle(800, 200, 500, 500));
				}
				else
				{
					imagePanel.setCropArea(null);
				}
			}
		});
		allContent.add(crop, BorderLayout.EAST);
		frame.getContentPane().add(allContent);
		frame.setVisible(true);
	}

	/**
	 * The current image in use: the sub image if set, else the crop area of the image if set, else the whole image
	 */
	private BufferedImage getImageToDraw()
	{
		if (subImage != null)
		{
			return subImage;
		}
		else
		if (cropArea != null)
		{
			// cropArea must lie inside a non-null image, else getSubimage throws
			// RasterFormatException. A new sub image is made on every call, and it shares its
			// pixel data with image.
			return image.getSubimage(cropArea.x, cropArea.y, cropArea.width, cropArea.height);
		}
		else
		{
			return image;
		}
	}

	/**
	 * Set a fixed scaling factor for this JPanel.<br>
	 * The scaling factor in use is multiplied by <code>fixedScalingFactor</code>
	 * @param fixedScalingFactor
	 */
	public void setFixedScalingFactor(double fixedScalingFactor)
	{
		// No revalidation here. The factor takes effect at the next getScalingRatio call, whose
		// cache key includes it.
		this.fixedScalingFactor = fixedScalingFactor;
	}
	
	private double fixedScalingFactor = 1.0d;

	private double previousImageWidth, previousImageHeight;
	private double previousViewPortWidth, previousViewPortHeight;

}
