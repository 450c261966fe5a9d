package utils.swing.components.animated.slider;

import java.awt.AlphaComposite;
import java.awt.Color;
import java.awt.Component;
import java.awt.Composite;
import java.awt.Dimension;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.Point;
import java.awt.image.BufferedImage;

import utils.swing.ExponentialSlider;
import utils.swing.components.FadePanel;

/**
 * This is a basic panel that animates a component image moving from its
 * location to a target location while cross-fading into the image of another
 * component. Call <code>preSlide</code> and then <code>floatComponent</code>.
 * */
public class ComponentSliderPanel extends FadePanel {

	private static int steps;
	private int currentStep = 0;
	long totalFadeMS = 3000;

	private BufferedImage preSlideImage; // image of the source component
	private Dimension originalSize; // the size of the component
	private Point imageLocation;

	public ComponentSliderPanel() {
		this(300);
	}

	public ComponentSliderPanel(long totalFadeMS) {
		super((int) totalFadeMS);
		this.totalFadeMS = totalFadeMS;
	}

	/**
	 * If the transition is currently running, we take the 2 images we have
	 * and draw them one on top of the other, the top one gradually fading in.
	 * Using the AlphaComposite.SRC_OVER composite helps do the job.
	 */
	@Override
	public void paint(Graphics g) {
		super.paint(g);
		if (!isFloating) {
			return;
		}
		Graphics2D g2d = (Graphics2D) g;
		// alpha is currentStep / steps, clamped to 0..1. With the default 300 ms, steps is 12, so
		// step 6 gives 0.5.
		float alpha = (float) (1f / (float) steps * currentStep);
		if (alpha < 0)
			alpha = 0;
		if (alpha > 1f)
			alpha = 1f;
		Composite comp = g2d.getComposite();

		try {
			// The white fill keeps transparent ARGB pixels of the source image from showing what
			// lies beneath.
			g2d.setColor(Color.WHITE);
			g2d.fillRect(imageLocation.x, imageLocation.y, originalSize.width, originalSize.height);
			g2d.drawImage(preSlideImage, imageLocation.x, imageLocation.y, null);
			// The composite is set only after the source is drawn, so only the target image fades
			// in.
			g2d.setComposite(AlphaComposite.getInstance(AlphaComposite.SRC_OVER, alpha));
			g.drawImage(targetSlideImage, imageLocation.x, imageLocation.y, null);
		} catch (Throwable t) {
			t.printStackTrace();
		} finally {
			// Restores the composite so later painting on this Graphics is not translucent.
			g2d.setComposite(comp);
		}
	}

	private boolean isFloating = false;

	private ExponentialSlider.ExponentialPainListener repaintListener = new ExponentialSlider.ExponentialPainListener() {
		@Override
		public void paint(int index) {
			currentStep = index;
			//upto maximum rate as 100%
			double percentageDone = ((double) exponentialSlider.getPositionForStep(index)) / 100.0;
			int x = (int) (sourceLocation.x + percentageDone *(targetLocation.x-sourceLocation.x));
			int y = (int) (sourceLocation.y + percentageDone *(targetLocation.y-sourceLocation.y));
			imageLocation =  new Point(x,y);
			
			// Runs on every step, not only the first.
			starttingToFloat();
			
			// On the last step isFloating is cleared, so paint stops drawing the overlay images.
			if (exponentialSlider.isDone(index)) {
				finishedFloat();
				isFloating = false;
			} else {
				isFloating = true;
			}
			repaint();
		}
		
	 
	};

	private Point sourceLocation;
	private ExponentialSlider exponentialSlider;
	private Point targetLocation;
	private BufferedImage targetSlideImage;

	protected void starttingToFloat() {
		
	}
	
	protected void finishedFloat() {
		
	}
	
	/**
	 * Call preSlide to prepare this panel for sliding: it captures an image of
	 * the source component, then sizes and lays out the target component to
	 * the same size and captures its image.
	 */
	public void preSlide(Component source, Component target) {
		// BufferedImage throws IllegalArgumentException if the source width or height is zero.
		preSlideImage = new BufferedImage(source.getWidth(), source.getHeight(), BufferedImage.TYPE_INT_ARGB);
		Graphics2D g = preSlideImage.createGraphics();
		source.printAll(g);
		g.dispose();
		originalSize = source.getSize();
		sourceLocation = source.getLocation();
		
		
		// The target is sized and laid out like the source before capture, so both images line up
		// at the same size.
		target.setSize(originalSize);
		target.doLayout();
		
		targetSlideImage = new BufferedImage(target.getWidth(), target.getHeight(), BufferedImage.TYPE_INT_ARGB);
		g = targetSlideImage.createGraphics();
		target.printAll(g);
		g.dispose();

	}

	

	public void floatComponent(Component component, Point targetLocation) {
		this.targetLocation =  targetLocation;
		// 300 ms gives 12 steps. totalFadeMS must be at least 25, or steps is 0 and the interval
		// below divides by zero.
		steps = (int) (totalFadeMS / 25L);
		// Requires preSlide to have run first, since originalSize comes from it.
		Graphics g = this.fadeToImage.getGraphics();
		g.setColor(Color.white);
		g.fillRect(targetLocation.x,targetLocation.y, originalSize.width, originalSize.height);
		g.dispose();
		
		exponentialSlider = new ExponentialSlider(100.0, steps, 4.0, true);
		// Interval totalFadeMS / steps, for example 300 / 12 = 25 ms per step.
		exponentialSlider.runAsSwingTimer(repaintListener, (int) (totalFadeMS / steps));
	}

}
