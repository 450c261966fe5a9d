/*
 * Plays a slide-and-fade transition on top of the content that FadePanel manages. preSlide
 * snapshots the clicked component and a target component laid out at the same size. floatComponent
 * then starts an ExponentialSlider timer whose listener moves a draw point from the source
 * location to the target and records the current step. paint draws the first snapshot with the
 * second blended over it, at an alpha that grows with the step. preSlide must run before
 * floatComponent, which reads the size it records.
 */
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
 * A panel that slides in and out components
 */
public class ComponentSliderPanel extends FadePanel {
    /**
     * Static, so it holds the step count of the last slider started by any instance.
     */
    private static int steps;
    private int currentStep = 0;
    long totalFadeMS = 3000;

    public ComponentSliderPanel() {
        this(300);
    }

    public ComponentSliderPanel(final long totalFadeMS) {
        super((int) totalFadeMS);
        this.totalFadeMS = totalFadeMS;
    }

    @Override
  public void paint(final Graphics g) {
        super.paint(g);

        if (this.isFloating) {

            final Graphics2D g2d = (Graphics2D) g;
            // Fraction of the run so far, clamped to 0..1: with 40 steps, step 10 gives alpha
            // 0.25.
            float alpha = 1f / steps * this.currentStep;
            if (alpha < 0) {
                alpha = 0;
            }
            if (alpha > 1) {
                alpha = 1;
            }

            final Composite comp = g2d.getComposite();
            try {
                g2d.setColor(Color.WHITE);
                // A white backing keeps transparent pixels of the ARGB snapshots from showing the
                // panel beneath.
                g2d.fillRect(this.imageLocation.x, this.imageLocation.y, this.originalSize.width,
                        this.originalSize.height);
                g2d.drawImage(this.preSlideImage, this.imageLocation.x, this.imageLocation.y, null);
                g2d.setComposite(AlphaComposite.getInstance(AlphaComposite.SRC_OVER, alpha));
                g.drawImage(this.targetSlideImage, this.imageLocation.x, this.imageLocation.y, null);
            } catch (final Throwable t) {
                t.printStackTrace();
            } finally {
                // Restores the caller's composite so later painting is not faded.
                g2d.setComposite(comp);
            }
        }
    }

    private BufferedImage preSlideImage;
    private Dimension originalSize;
    private boolean isFloating = false;
    ExponentialSlider.ExponentialPainListener repaintListener = new ExponentialSlider.ExponentialPainListener() {
        @Override
        public void paint(final int index) {
            ComponentSliderPanel.this.currentStep = index;

            // The slider position is divided by 100 to get a fraction for interpolation: source
            // (0,200) and target (0,0) at 25% give y = 150.
            final double percentageDone = ComponentSliderPanel.this.exponentialSlider.getPositionForStep(index) / 100.0;
            final int x = (int) (ComponentSliderPanel.this.sourceLocation.x + percentageDone
                    * (ComponentSliderPanel.this.targetLocation.x - ComponentSliderPanel.this.sourceLocation.x));
            final int y = (int) (ComponentSliderPanel.this.sourceLocation.y + percentageDone
                    * (ComponentSliderPanel.this.targetLocation.y - ComponentSliderPanel.this.sourceLocation.y));
            ComponentSliderPanel.this.imageLocation = new Point(x, y);
            // The floating image stops being painted once the slider reports its final step.
            if (ComponentSliderPanel.this.exponentialSlider.isDone(index)) {
                ComponentSliderPanel.this.isFloating = false;
            } else {
                ComponentSliderPanel.this.isFloating = true;
            }

            ComponentSliderPanel.this.repaint();
        }
    };
    private Point sourceLocation;
    private ExponentialSlider exponentialSlider;
    private Point imageLocation;
    private Point targetLocation;
    private BufferedImage targetSlideImage;

    public void preSlide(final Component component, final Component targetComponent) {
        this.preSlideImage = new BufferedImage(component.getWidth(), component.getHeight(),
                BufferedImage.TYPE_INT_ARGB);
        Graphics2D g = this.preSlideImage.createGraphics();
        component.printAll(g);
        g.dispose();

        this.originalSize = component.getSize();

        this.sourceLocation = component.getLocation();

        // Sizing the target to the source's size and laying it out before printing makes both
        // snapshots the same size, as the single fill rectangle in paint assumes.
        targetComponent.setSize(this.originalSize);
        targetComponent.doLayout();

        this.targetSlideImage = new BufferedImage(targetComponent.getWidth(), targetComponent.getHeight(),
                BufferedImage.TYPE_INT_ARGB);
        g = this.targetSlideImage.createGraphics();
        targetComponent.printAll(g);
        g.dispose();
    }

    /**
     * @param component
     *            : Component to animate
     * @param targetLocation
     *            : The Location Of the Target
     */
    public void floatComponent(final Component component, final Point targetLocation) {
        this.targetLocation = targetLocation;

        // Blanks the target rectangle in the inherited fadeToImage, so only the floating image
        // appears there during the run.
        final Graphics g = this.fadeToImage.getGraphics();
        g.setColor(Color.white);
        g.fillRect(targetLocation.x, targetLocation.y, this.originalSize.width, this.originalSize.height);
        g.dispose();

        // The duration comes from totalFadeMS, and frames are spaced at the slider's 25 fps
        // interval.
        this.exponentialSlider = new ExponentialSlider(100.0, (int) this.totalFadeMS, 4.0, true);
        steps = this.exponentialSlider.getPositionCount();
        this.exponentialSlider.runAsSwingTimer(this.repaintListener, (int) this.exponentialSlider.get25fpsSleep());
    }
}
