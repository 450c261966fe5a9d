/*
 * Holds one child in a 1x1 grid and can cross-fade from the current child to a new one. For an
 * animated change it snapshots the old child into preFadeImage, swaps in the new child, snapshots
 * that into fadeToImage and starts a Swing Timer. Each tick advances currentStep, moves the
 * child's fixed size from the old size toward the target and repaints, while paint blends the two
 * images by currentStep/steps until the last step brings back normal painting. PAINT_LOCK keeps
 * content changes and painting from overlapping. switchBetween adds a resize listener that shows
 * the large or the small component depending on whether the panel fits the large one's preferred
 * size.
 */
package utils.swing.components;

import java.awt.AlphaComposite;
import java.awt.Color;
import java.awt.Composite;
import java.awt.Dimension;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.GridLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.ComponentAdapter;
import java.awt.event.ComponentEvent;
import java.awt.image.BufferedImage;

import javax.swing.JComponent;
import javax.swing.JPanel;
import javax.swing.SwingUtilities;
import javax.swing.Timer;

public class FadePanel extends JPanel {

    protected BufferedImage preFadeImage;
    protected BufferedImage fadeToImage ;
    private boolean         fading       = false;
    private float           alpha        = 0;
    private final Timer     paintTimer;
    private final Object PAINT_LOCK = new Object();
    private JComponent currentContentPanel = null;
    private Dimension originalSize;
    private Dimension targetSize  ;
    private final int steps;
    private float    hChange;
    private float    wChange;
    private int      currentStep  = 0;
    private boolean  showingSmall;
    private JComponent large;
    private JComponent small;


    public FadePanel(int totalFadeMS) {
        setLayout(new GridLayout(1, 1));
        // One step per 25 ms: 500 ms gives 20 steps with a 25 ms delay. Under 25 ms steps is 0 and
        // the one-argument setContentComponent never animates.
        steps = totalFadeMS / 25;
        int timerDelay = 0;
        if (steps > 0) {
            timerDelay = totalFadeMS / steps;
        }
        paintTimer = new Timer(timerDelay, repaintListener);
    }
    /**
     * Also sets the colour on both components given to switchBetween, including the one not shown.
     */
    public void setBackground(Color bg) {
        super.setBackground(bg);
        if (large != null) {
            large.setBackground(bg);
        }
        if (small!= null) {
            small.setBackground(bg);
        }
    }

    /**
     * Each call registers a further resize listener on this panel.
     */
    public void switchBetween(JComponent small, final JComponent large,boolean showSmallestFirst) {
        this.large = large;
        this.small = small;
        showingSmall = showSmallestFirst;
        if (showSmallestFirst) setContentComponent(small);
        else setContentComponent(large);

        this.addComponentListener(new ComponentAdapter() {
            @Override
            public void componentResized(ComponentEvent e) {
                int  w = getWidth();
                int h = getHeight();

                // Switches to the large component once both sides reach its preferred size, and
                // back to the small one once either side falls below it; with a large preferred
                // size of 400x300, 400x300 shows large and 399x300 shows small.
                if (showingSmall) {
                    if (w >= large.getPreferredSize().width && h >= large.getPreferredSize().height) {
                         showingSmall = !showingSmall;
                         setContentComponent(large);
                     }
                } else {
                    if (w < large.getPreferredSize().width || h <  large.getPreferredSize().height) {
                        showingSmall = !showingSmall;
                        setContentComponent(small);
                    }
                }



            }
        });
    }

    public void setContentComponent(JComponent currentContentPanel){
        // Animates only when the constructor gave at least one step.
        setContentComponent(currentContentPanel, steps>0);
    }

    public void setContentComponent(JComponent currentContentPanel,boolean animate) {
        if (animate && currentContentPanel != null && !SwingUtilities.isEventDispatchThread()) {
            // The transition touches components, so a caller off the event thread waits until it
            // has run there, without holding the paint lock that paint needs on that thread.
            try {
                SwingUtilities.invokeAndWait(() -> setContentComponent(currentContentPanel, true));
            } catch (Throwable t) {
                t.printStackTrace();
            }
            return;
        }
        synchronized (PAINT_LOCK) {
            // A null content clears the panel without a fade.
            if (currentContentPanel==null) {
                this.currentContentPanel = null;
                this.removeAll();
                this.revalidate();
                this.repaint();
            } else if (animate && this.currentContentPanel != null) {
                try {
                    // A caller off the event thread was handed over to it above.
                    processTransition(currentContentPanel);
                } catch (Throwable t) {
                     t.printStackTrace();
                     // If the fade fails, for example because the panel has zero size and preFade
                     // cannot create its image, the new content is shown at once.
                     showWithoutFade(currentContentPanel);
                }

            } else {

                // With animate set here there was no current child, so nothing is cleared first.
                if (!animate) {
                    this.removeAll();
                }

                this.currentContentPanel = currentContentPanel;
                this.add(currentContentPanel);
                this.revalidate();
                this.repaint();
            }
        }
    }

    /**
     * Stops any running fade and clears the fixed sizes doFade set so that layout uses the child's
     * own sizes again.
     */
    private void showWithoutFade(JComponent c) {
        paintTimer.stop();
        fading = false;
        this.removeAll();
        this.currentContentPanel = c;
        c.setPreferredSize(null);
        c.setMinimumSize(null);
        c.setMaximumSize(null);
        this.add(c);
        this.revalidate();
        this.repaint();
    }

    /**
     * preFade must capture the old child before it is removed. The new child is then given the
     * panel's current size as its preferred size, which doFade reads back as the target size.
     * addNotify makes it displayable before it is validated and printed.
     */
    private void processTransition(JComponent currentContentPanel){

        Dimension size = this.getSize();
        this.preFade();
        this.remove(this.currentContentPanel);
        this.currentContentPanel = currentContentPanel;
        this.add(currentContentPanel);
        currentContentPanel.setSize(size);
        currentContentPanel.setPreferredSize(size);
        currentContentPanel.setDoubleBuffered(false);
        currentContentPanel.addNotify();

        currentContentPanel.validate();
        this.doFade();
    }

    public FadePanel() {

        this(500);

    }
    /**
     * Renders the current child at the panel's size into an ARGB image and records the child's
     * size as the start of the size interpolation; needs a current child and a panel width and
     * height above zero.
     */
    public void preFade() {
        preFadeImage = new BufferedImage(getWidth(), getHeight(), BufferedImage.TYPE_INT_ARGB);
        Graphics2D g = preFadeImage.createGraphics();
        currentContentPanel.printAll(g);
        g.dispose();
        originalSize = currentContentPanel.getSize();
    }

    /**
     * Example: from 200x100 to 300x100 over 20 steps gives wChange 5 and hChange 0, so at step 4
     * the child is pinned to 220x100. The first tick runs at once, before the timer starts.
     */
    public void doFade() {

        targetSize = currentContentPanel.getPreferredSize();
        fadeToImage = new BufferedImage(targetSize.width, targetSize.height, BufferedImage.TYPE_INT_ARGB);
        Graphics g  = fadeToImage.createGraphics();
        currentContentPanel.printAll(g);
        g.dispose();
        fading = true;
        alpha = 0f;
        wChange = (float)(targetSize.width - originalSize.width)/steps;
        hChange = (float)(targetSize.height - originalSize.height)/steps;
        currentStep = 0;
        currentContentPanel.setPreferredSize(originalSize);
        currentContentPanel.setMinimumSize(originalSize);
        currentContentPanel.setMaximumSize(originalSize);
        // The listener does not read its event, so null is passed.
        repaintListener.actionPerformed(null);
        paintTimer.start();

    }

    /**
     * Each tick advances one step, re-pins the child's sizes only when the size changes, and
     * repaints so paint draws the next blend.
     */
    final ActionListener repaintListener = new ActionListener() {
        public void actionPerformed(ActionEvent e) {
            currentStep ++;
            if (wChange != 0 || hChange !=0){
                Dimension newDim  = new Dimension();
                newDim.width = (int)(originalSize.width + (wChange*currentStep));
                newDim.height = (int)(originalSize.height + (hChange*currentStep));
                currentContentPanel.setPreferredSize(newDim);
                currentContentPanel.setMaximumSize(newDim);
                currentContentPanel.setMinimumSize(newDim);
                revalidate();
            }


            repaint();
        }
    };

    /**
     * Runs paint with a given Graphics on the event dispatch thread.
     */
    private class FPPaint implements Runnable {

        final Graphics g;
        FPPaint(Graphics g) {
            this.g = g;
        }
        public void run() {
           paint(g);
        }
    }

    public void paint(final Graphics g) {
        if (!SwingUtilities.isEventDispatchThread()) {
            try {
                SwingUtilities.invokeAndWait(new FPPaint(g));
            } catch (Throwable t) {
                t.printStackTrace();
            }
        }

        synchronized (PAINT_LOCK) {
            if (fading == false) {
                super.paint(g);
            } else {
                // Example: step 5 of 20 gives alpha 0.25, so the old image is drawn at 0.75
                // opacity and the new one at 0.25; the clamps keep alpha between 0 and 1.
                alpha = ((1f / steps)* currentStep);
                Graphics2D g2d = (Graphics2D)g;
                g2d.setBackground(getBackground());
                // Clears to the background first so that transparent pixels in the images do not
                // show the previous frame.
                g2d.clearRect(0,0,getWidth(),getHeight());
                if (alpha < 0f) alpha = 0f;
                if (alpha > 1f) alpha = 1f;

                Composite comp = g2d.getComposite();
                try {
                    g2d.setComposite(AlphaComposite.getInstance(AlphaComposite.SRC_OVER, 1f - alpha));
                    g2d.drawImage(preFadeImage, 0, 0, null);

                    g2d.setComposite(AlphaComposite.getInstance(AlphaComposite.SRC_OVER, alpha));
                    g.drawImage(fadeToImage, 0, 0, this);
                } finally {
                    g2d.setComposite(comp);
                }

                // On the last step the fade ends: the child's sizes are released, the timer stops
                // and a repaint draws the live child.
                if (currentStep >= steps) {
                    alpha = 0;
                    fading = false;
                    currentContentPanel.setPreferredSize(null);
                    currentContentPanel.setMinimumSize(null);
                    currentContentPanel.setMaximumSize(null);
                    paintTimer.stop();
                    this.repaint();
                }
            }
        }
    }
}
