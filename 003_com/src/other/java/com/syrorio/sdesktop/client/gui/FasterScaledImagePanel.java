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
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;

import utils.progtools.Cleanable;
import utils.swing.customlaf.QuaneVikFrame;

/**
 * Draws the image, or its crop area, scaled and centred in the scroll pane's viewport. The
 * preferred size follows the scaled size, so the scroll bars track the zoom.
 */
public class FasterScaledImagePanel extends JPanel implements Cleanable {

	//drawGrayScale draws the image faded

	public static final int SCALE_MODE_NONE = 0;
	public static final int SCALE_MODE_FIT_HEIGHT = 1;
	public static final int SCALE_MODE_FIT_ALL = 2;
	public static final int SCALE_MODE_CUSTOM = 3;

	private static final boolean SCALE_TO_ALLOW_FOR_SCROLL_BAR = true;

	private BufferedImage image;
	private BufferedImage subImage = null;
	private int scaleMode = SCALE_MODE_NONE;
	private double inUseScalingFactor = 1;
	/**
	 * 0 fits the viewport, 1 is full size, and values between interpolate. Values above 1 are used
	 * directly. Negative values shrink the viewport by that many pixels before fitting.
	 */
	private double requestedScale = 1; //can be "too large".
	private JScrollPane scrollPane;
	private boolean drawGrayScale = false;
	private Rectangle cropArea = null;

	private double cachedInUseScalingFactor;
	private int cachedScaleMode;

	public FasterScaledImagePanel(JScrollPane pane) {
		scrollPane = pane;
	}

	public FasterScaledImagePanel(BufferedImage image, JScrollPane pane) {
		this(pane);
		setImage(image);
	}

	public int getScaleMode(){
		return scaleMode;
	}

	public double getRequestedScalingFactor(){
		return requestedScale;
	}

	public double getInUseScalingFactor(){
		return inUseScalingFactor;
	}

	public void setGrayScale(boolean grayScale){
		drawGrayScale = grayScale;
		repaint();
	}

	public void setScaleMode(int mode){

		scrollPane.setHorizontalScrollBarPolicy(JScrollPane.HORIZONTAL_SCROLLBAR_NEVER);
		scrollPane.setVerticalScrollBarPolicy(JScrollPane.VERTICAL_SCROLLBAR_AS_NEEDED);

		switch( mode ){
			case SCALE_MODE_FIT_HEIGHT:
				// Fit-height mode recalculates the requested scale on every layout change.
				break;		// dont touch requested scale

			case SCALE_MODE_NONE:	// 0
				requestedScale = 1;
				notifyScalingFactorChange(requestedScale);
				break;

			case SCALE_MODE_FIT_ALL:	// 2
				requestedScale = 0;
				notifyScalingFactorChange(requestedScale);
				break;

		}

		scaleMode = mode;
		adjustSize();

	}

	/**
	 * The size is the scaled size of the crop area if one is set, otherwise of the whole image.
	 * For example, a 1920x1080 image at ratio 0.5 gives 960x540.
	 */
	@Override
	public Dimension getPreferredSize()
	{

		double ratio = getScalingRatio();

		if( cropArea == null ){

			if( image != null ){

				int imageWidth = (int)(ratio*((double)image.getWidth()));
				int imageHeight = (int)(ratio*((double)image.getHeight()));
				return new Dimension(imageWidth, imageHeight);

			}else
				return new Dimension(0,0);

		}else{

			int imageWidth = (int)(ratio*((double)cropArea.getWidth()));
			int imageHeight = (int)(ratio*((double)cropArea.getHeight()));
			return new Dimension(imageWidth, imageHeight);

		}

	}

	public void setCustomScaleMode(double factor)
	{
		scaleMode = SCALE_MODE_CUSTOM;
		requestedScale = factor;
		adjustSize();
	}

	public Rectangle getCropArea(){
		return cropArea;
	}

	/**
	 * subImage is cleared so that no region from the old crop area is drawn.
	 */
	public void setCropArea( Rectangle cropArea ){
		this.cropArea = cropArea;
		subImage = null;
		adjustSize();
	}

	/**
	 * Revalidating makes the scroll pane ask for the new preferred size.
	 */
	private void adjustSize(){
		scrollPane.getViewport().revalidate();
		scrollPane.getViewport().repaint();
	}

	/**
	 * Returns the requestedScale that the interpolation in getScalingRatio turns back into the
	 * fit-height factor.
	 */
	private static double getScaleForFitHeight( double imageWidth, double imageHeight, Dimension viewportSize ){

		double targetFactor = viewportSize.getHeight()/imageHeight;
		targetFactor = Math.min(targetFactor, 1.0);

		double fitAllFactor = Math.min(
				viewportSize.getWidth()/imageWidth,
				viewportSize.getHeight()/imageHeight);

		// Solves fitAll + (1 - fitAll) * r = target. For example, a 1000x500 viewport and an
		// 800-high, 2000-wide image give target 0.625 and fitAll 0.5, so r = 0.25.
		return
				(targetFactor - fitAllFactor) /
				(1-fitAllFactor);

	}

	/**
	 * Side effects: sets yOffsetForScrollbar and requestedScale, and notifies listeners when the
	 * scale changed. Returns the height-fitting factor, capped at 1.
	 */
	private double getResolutionPercentageToFitHeight( Dimension viewportSize ){

		BufferedImage imageToDraw = getImageToDraw();

		if( imageToDraw == null )       // should be using with an image
			return 1.0;

		double imageWidth = imageToDraw.getWidth() * fixedScalingFactor;
		double imageHeight = imageToDraw.getHeight() * fixedScalingFactor;

		double existingRequestedScale = requestedScale;

		// The height is reduced below, so this works on a copy and leaves the caller's Dimension
		// untouched.
		viewportSize = new Dimension(viewportSize);
		
		// While the horizontal bar is hidden, room is reserved for it only when the image and
		// viewport aspect ratios nearly match.
		if( !scrollPane.getHorizontalScrollBar().isVisible() ){

			double scrollBarHeight = scrollPane.getHorizontalScrollBar().getPreferredSize().getHeight();

			double imageRatio = imageWidth / imageHeight;
			double viewportRatio = viewportSize.getWidth() / viewportSize.getHeight();

			// how much the image would need to scale down to fit the viewport ratio
			double factor = 1 - (viewportRatio / imageRatio);

			// only make room for the scrollbar when the image needs to scale down
			// by a small percentage.
			double maxToScaleDownFrom = 0.05;
			double limitToReachPlateau = 0.02;
			// With a 15-pixel scroll bar and a 600-pixel viewport, overflow is 0.05. A negative
			// factor of 3.5% reserves half the bar.
			double overflow = (2*scrollBarHeight) / viewportSize.getHeight();

			if( factor <= overflow && factor >= -(maxToScaleDownFrom) ){

				// ok for both positive and negative.
				if( factor < 0 ){

					factor = Math.abs(factor);

					if( factor < maxToScaleDownFrom ){
						if( factor < limitToReachPlateau ){
							factor = 1;
						}else{
							// shift down to 0 across the plateau.... 5-2% -> 1 to 0
							factor = 1-((factor - limitToReachPlateau) / (maxToScaleDownFrom - limitToReachPlateau));
						}
						factor = Math.max( factor, 0.0 );
						factor = Math.min( factor, 1.0 );
					}

				}else
					factor = 1;

			}else
				factor = 0;

			if( factor > 0 ){
				// The offset is negative or zero. For example, ceil(15 * 0.5) = 8 pixels are taken
				// off the viewport height.
				yOffsetForScrollbar = - Math.ceil(scrollBarHeight * (factor));
				viewportSize.height += yOffsetForScrollbar;
			}
		}else
			yOffsetForScrollbar = 0;

		// Capped at 1 so that fitting the height never enlarges the image.
		double targetFactor = viewportSize.getHeight()/imageHeight;
		targetFactor = Math.min(targetFactor,1.0);

		requestedScale = getScaleForFitHeight( imageWidth, imageHeight, viewportSize );

		if( existingRequestedScale != requestedScale )
			notifyScalingFactorChange( requestedScale );

		return targetFactor;

	}

	/**
	 * Zero or negative. getTranslation adds half of it to move the image up.
	 */
	protected double yOffsetForScrollbar = 0;
	private double fixedScalingFactor = 1.0;
	private double previousImageWidth;
	private double previousImageHeight;
	private double previousViewPortWidth;
	private double previousViewPortHeight;

	private int     previousScaleMode = SCALE_MODE_NONE;
	private double previousRequestedScale = 0;

	/**
	 * Calculates the scaling ratio used to draw the image
	 * @return scaling ratio
	 */
	@SuppressWarnings("JavadocReference")
	protected double getScalingRatio()
	{

		BufferedImage imageToDraw = getImageToDraw();

		if( imageToDraw == null )  // should be using with an image
			return 1.0;

		double imageWidth = imageToDraw.getWidth() * fixedScalingFactor;
		double imageHeight = imageToDraw.getHeight() * fixedScalingFactor;

		// The cache is keyed on image size, including fixedScalingFactor, viewport size, mode and
		// requested scale. If none of these change, the last factor is reused.
		Dimension viewportSize = scrollPane.getViewport().getSize();

		// if any of this has changed, then recalculate.
		if (   imageWidth == previousImageWidth && imageHeight == previousImageHeight
			&& viewportSize.width == previousViewPortWidth && viewportSize.height == previousViewPortHeight
			&& previousScaleMode == scaleMode && previousRequestedScale == requestedScale
			)
			return inUseScalingFactor;

		previousScaleMode = scaleMode;
		previousImageWidth = imageWidth;
		previousImageHeight = imageHeight;
		previousViewPortWidth = viewportSize.width;
		previousViewPortHeight = viewportSize.height;
		previousRequestedScale = requestedScale;

		if (CentralDebugging.SCR_VERBOSE_SCALING)
			System.out.println("[CentrePanel] Scaling, resolutionPercentage = " + inUseScalingFactor);

		if (CentralDebugging.SCR_VERBOSE_SCALING)
			System.out.println("[CentrePanel] Scaling, image w, h = " + imageWidth + "," + imageHeight);

		if (CentralDebugging.SCR_VERBOSE_SCALING)
			System.out.println("[CentrePanel] Scaling, centre panel w, h = " + viewportSize.getWidth() + "," + viewportSize.getHeight());

		// Only fit-height mode sets the offset again. The other modes draw with no scroll bar
		// offset.
		yOffsetForScrollbar = 0; // reset

		if ( scaleMode == SCALE_MODE_FIT_HEIGHT ){
			inUseScalingFactor = getResolutionPercentageToFitHeight(viewportSize);
		} else if ( requestedScale < 1 ){

			// requestedScale 0 fits the viewport, 1 is full size,
			// values in between interpolate between the two.

			double viewPortWidth = viewportSize.getWidth();
			double viewPortHeight = viewportSize.getHeight();

			// a negative requested scale shrinks the viewport by that many pixels
			if( requestedScale < 0 ){
				viewPortWidth += requestedScale;
				viewPortHeight += requestedScale;
			}

			// For example, an 800x600 viewport and a 1600x900 image give min(0.5, 0.667) = 0.5. A
			// requestedScale of 0.5 then yields 0.75. A requestedScale of -20 fits a 780x580
			// viewport with no interpolation.
			double factor = Math.min( viewPortWidth / imageWidth, viewPortHeight / imageHeight );

			factor = Math.min(factor,1);

			// never scale up beyond 1: at requestedScale = 1 this gives factor + (1 - factor)
			double formula = 1-factor;
			inUseScalingFactor = factor + formula * Math.max(0,requestedScale);

		}else
			inUseScalingFactor = requestedScale;

		// The factors above were computed on sizes already multiplied by fixedScalingFactor, while
		// painting scales raw pixels. With factor 2, a 1000-wide image in a 1000-wide viewport
		// gets fit factor 0.5 and ratio 1.0.
		inUseScalingFactor *= fixedScalingFactor;

		if (CentralDebugging.SCR_VERBOSE_SCALING)
			System.out.println("[CentrePanel] Scaling, resolutionFactor = " + inUseScalingFactor);

		return inUseScalingFactor;
	}

	/** Can be overriden by sub classes to interested in changed scaling factor */
	protected void notifyScalingFactorChange( double requestedFactor ){}

	/**
	 * The cached factor is the requested scale, not the in-use one.
	 */
	protected void cacheResolutionSettings(){
		cachedInUseScalingFactor = getRequestedScalingFactor();
		cachedScaleMode = getScaleMode();
	}

	/**
	 * Only custom mode restores the factor. For the other modes, setScaleMode resets
	 * requestedScale where the mode defines it.
	 */
	protected void restoreResolutionSettings(){
		if( cachedScaleMode == SCALE_MODE_CUSTOM )
			setCustomScaleMode( cachedInUseScalingFactor );
		else
			setScaleMode( cachedScaleMode );
	}

	/**
	 * The transform and composite are restored in the finally block, so drawRelativeInformation
	 * draws unscaled and unfaded, with no centring translation.
	 */
	@Override
	public void paintComponent(Graphics g) {

		Graphics2D g2d = (Graphics2D) g;
		super.paintComponent(g);

		BufferedImage imageToDraw = getImageToDraw();

		if( imageToDraw != null ){

			AffineTransform oldTransform = g2d.getTransform();
			Composite oldComposite = g2d.getComposite();

			Point translation = new Point();
			try{

				// The image is drawn at 60% alpha in SRC mode, which gives the faded look.
				if( drawGrayScale )
					g2d.setComposite( AlphaComposite.getInstance(AlphaComposite.SRC, 0.6f) );

				// always use bilinear interpolation

				g2d.setRenderingHint(RenderingHints.KEY_INTERPOLATION, RenderingHints.VALUE_INTERPOLATION_BILINEAR);

				double ratio = getScalingRatio();

				getTranslation(translation);
				g2d.translate(translation.x, translation.y);

				AffineTransform preScaleTransform = g2d.getTransform();

				g2d.scale(ratio, ratio);

				g.drawImage(imageToDraw, 0, 0, null);

				g2d.setTransform(preScaleTransform);

			}finally{
				g2d.setTransform( oldTransform );
				g2d.setComposite(oldComposite);
			}
			
		}

		drawRelativeInformation(g2d, 0, 0);

	}

	/** Can be overridden */
	protected void drawRelativeInformation(Graphics2D g2d, int xoffset, int yoffset) {}

	/**
	 * Gets the translation required to put image in centre of viewportSize
	 * @param pt point to receive the translation
	 */
	private void getTranslation(Point pt)
	{
		double ratio = getScalingRatio();
		BufferedImage imageToDraw = getImageToDraw();

		if( imageToDraw == null )
			return;

		Dimension viewportSize = scrollPane.getViewport().getSize();

		double scaledImageWidth = ratio * imageToDraw.getWidth();
		double scaledImageHeight = ratio * imageToDraw.getHeight();

		// Centring applies only on an axis where the scaled image is smaller than the viewport.
		// For example, 800 pixels in a 1000-pixel viewport gives x = 100. Otherwise that axis
		// stays 0.
		if( viewportSize.width > scaledImageWidth )
			pt.x = (int)Math.max( (viewportSize.width - scaledImageWidth)/2.0, 0 );

		if( viewportSize.height > scaledImageHeight )
			pt.y = (int)Math.max( (viewportSize.height-scaledImageHeight)/2.0, 0);

		// The offset is negative, so a reserved 8 pixels moves the image up by 4.
		pt.y += (yOffsetForScrollbar/2);

	}

	public Point scaledToOriginal(Point point){

		// Undoes originalToScaled in reverse order: translation, then scale, then crop offset. The
		// point is changed in place. Integer truncation can make a round trip differ by a pixel.
		Point translation = new Point();
		getTranslation(translation);

		// reverse it.
		point.x -= translation.x;
		point.y -= translation.y;

		double ratio = getScalingRatio();

		point.x = (int)(point.x / ratio);
		point.y = (int)(point.y / ratio);

		// If the image has been cropped (eg small portion of the screen,
		// realize that the image is at crop area..
		if( cropArea != null ){
			point.x += cropArea.x;
			point.y += cropArea.y;
		}

		originalToScaled(new Point(point));

		return point;

	}

	/**
	 * Changes the point passed from original image coordinates to
	 * the coordinates where it is drawn, accounting for the crop area,
	 * scaling and centring. Inverse of {@link #scaledToOriginal}
	 * @param point point to change
	 * @return same point is parameter
	 */
	@SuppressWarnings("JavadocReference")
	public Point originalToScaled(Point point){

		// if the image has been cropped, assume this is what
		// point is relative to. eg user asked for full image
		// pixels, shift back by what has been cropped.
		if( cropArea != null ){
			point.x -= cropArea.x;
			point.y -= cropArea.y;
		}

		// Now apply scaling ratio.
		double ratio = getScalingRatio();

		point.x = (int)(point.x * ratio);
		point.y = (int)(point.y * ratio);

		// Then apply the centring translation.
		Point translation = new Point();
		getTranslation( translation );
		point.x += translation.x;
		point.y += translation.y;

		return point;

	}

	/**
	 * Takes the given rectangle and modifies it to be relative to
	 * the image being drawn on screen.
	 * @param r rectangle to be modified, relative to image as a whole
	 * @return rectangle when ready to be drawn
	 */
	@SuppressWarnings("JavadocReference")
	public Rectangle originalToScaled( Rectangle r ){
		// Both corners are converted, so the size comes from the converted corners rather than
		// from scaling the width and height.
		Point origin = r.getLocation();
		Point extent = new Point( origin.x+r.width, origin.y+r.height );
		originalToScaled(origin);
		originalToScaled(extent);
		r.setLocation(origin);
		r.setSize( extent.x - origin.x, extent.y - origin.y );
		return r;
	}

	/**
	 * Takes the given rectangle, relative to the image drawn on screen,
	 * and modifies it to be relative to the original image.
	 * @param r rectangle to be modified, relative to the drawn image
	 * @return rectangle relative to the original image
	 */
	@SuppressWarnings("JavadocReference")
	public Rectangle scaledToOriginal( Rectangle r ){
		Point origin = r.getLocation();
		Point extent = new Point( origin.x+r.width, origin.y+r.height );
		scaledToOriginal(origin);
		scaledToOriginal(extent);
		r.setLocation(origin);
		r.setSize( extent.x - origin.x, extent.y - origin.y );
		return r;
	}

	public Rectangle restrictToImageOrCropArea( Rectangle area ){

		if( image == null )
			return area; // cant do anything

		// If the area does not overlap, Rectangle.intersection returns a rectangle with zero or
		// negative size.
		if( cropArea == null )
			return new Rectangle(0,0,image.getWidth(),image.getHeight()).intersection(area);
		else
			return cropArea.intersection(area);

	}

	/**
	 * Sets the image to draw
	 * @param image image
	 */
	public void setImage(BufferedImage image)
	{
		// No repaint or revalidate happens here, so the caller has to trigger one.
		this.image = image;

		if( image != null )
			image.setAccelerationPriority(1.0f);

	}

	@Override
	public void setBackground(Color c){

		super.setBackground(c);

		// The JPanel constructor sets the background before scrollPane is assigned, so it can
		// still be null here. The viewport is always black, whatever colour is passed.
		if( scrollPane != null )
			scrollPane.getViewport().setBackground(Color.black);

	}

	public static void main(String[] args) throws IOException {

		String[] example = (TestTreeModel.getMachineDetails())[0];

		String screenShotImage = "/Users/exampleuser/Desktop/me.jpg";

		String name = example[0];

		BufferedImage test = ImageIO.read(new File(screenShotImage));

		BufferedImage bigScreen = new BufferedImage(test.getWidth(),test.getHeight(),BufferedImage.TYPE_INT_ARGB);
		Graphics2D g2d = bigScreen.createGraphics();

		try{
			g2d.drawImage( test, 0, 0, null );
		}finally{
			g2d.dispose();
		}

		QuaneVikFrame frame = QuaneVikFrame.getTestFrame();

		JScrollPane pane = new JScrollPane();

		final FasterScaledImagePanel imagePanel = new FasterScaledImagePanel(pane);
		imagePanel.setImage( bigScreen );
		imagePanel.setBackground(Color.black);

		imagePanel.setScaleMode( SCALE_MODE_FIT_HEIGHT);
		imagePanel.setFixedScalingFactor(2);
		pane.setViewportView( imagePanel );

		imagePanel.addMouseListener(new MouseListener(){

			@Override
			public void mouseClicked(MouseEvent e) {}

			@Override
			public void mousePressed(MouseEvent e) {}

			@Override
			public void mouseReleased(MouseEvent e) {
				System.out.println("Source:"+e.getPoint()+" -> "+imagePanel.scaledToOriginal(e.getPoint()));
			}

			@Override
			public void mouseEntered(MouseEvent e) {}

			@Override
			public void mouseExited(MouseEvent e) {}

		});

		JPanel allContent = new JPanel( new BorderLayout() );
		allContent.add( pane, BorderLayout.CENTER );

		final JSlider slider = new JSlider( 50, 150, 100 );
		slider.setMinorTickSpacing(1);

		slider.addChangeListener( new ChangeListener(){

			@Override
			public void stateChanged(ChangeEvent e) {
				double d = slider.getValue();
				d /= 100;
				imagePanel.setCustomScaleMode(d);
			}
		});

		allContent.add( slider, BorderLayout.SOUTH );

		final JToggleButton crop = new JToggleButton("Crop");
		crop.addActionListener(new ActionListener(){
			public void actionPerformed(ActionEvent e) {
				if( crop.isSelected() )
					imagePanel.setCropArea(new Rectangle( 800, 200, 500, 500 ));
				else
					imagePanel.setCropArea(null);
			}
		});

		allContent.add( crop, BorderLayout.EAST );
		
		frame.getContentPane().add( allContent );

		frame.setVisible(true);

	}

	private BufferedImage getImageToDraw(){

		if( subImage != null )
			return subImage;

		// The crop area must lie inside the image, or getSubimage throws RasterFormatException.
		// The subimage shares pixel data with the image.
		if( cropArea == null )
			return image;
		else
			return image.getSubimage(cropArea.x, cropArea.y, cropArea.width, cropArea.height);
	}

	/**
	 * No repaint happens here. The getScalingRatio cache notices the change because its width and
	 * height include this factor.
	 */
	public void setFixedScalingFactor(double fixedScalingFactor) {
		this.fixedScalingFactor = fixedScalingFactor;
	}

	@Override
	public void cleanupNow() {

		image = null;
		subImage = null;

	}

}
