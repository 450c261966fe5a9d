package utils.swing.icons;

import java.awt.AlphaComposite;
import java.awt.Component;
import java.awt.Composite;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.Icon;

import utils.swing.WeakReferenceTimer;

/**
 * Presentational icon that fades the target icon when painting. Currently just fades repeatedly back and forth either
 * indefinately, or for a maxmium number of cycles.
 */
public class FadeIcon implements Icon, ActionListener {

    /**
     * The default only lasts until the constructor runs, because every constructor assigns steps.
     */
    private int numberOfSteps = 30;

    private Icon icon;

    private Component c;

    private boolean fadeOut = true;

    private int numberOfCylces = 0;

    private int step = 0;

    private int cycle = 0;

    private boolean animating = true;

    private WeakReferenceTimer weakReferenceTimer;

    private FadeListener listener;

    public void setFadeListener(FadeListener listener) {
        this.listener = listener;
    }

    public FadeIcon(Icon parent) {
        this(parent, 30, 25, 0, true);
    }

    public FadeIcon(Icon parent, int steps, int stepsPerSecond, int numberOfCylces, boolean start) {
        this.icon = parent;
        this.numberOfSteps = steps;
        this.numberOfCylces = numberOfCylces;
        // Integer division sets the tick period: 25 steps per second gives 40 ms. A stepsPerSecond
        // of 0 throws ArithmeticException, and values above 1000 give a period of 0.
        weakReferenceTimer = new WeakReferenceTimer(this, 1000 / stepsPerSecond);
        if(start)
            weakReferenceTimer.start();
    }

    public void setUpdateComponent(Component c) {
        this.c = c;
    }

    /**
     * The step is not reset, so fading resumes from the current opacity. The direction is forced
     * back to fading out, unless the step is already at the lowest opacity.
     */
    public void restart() {
        this.fadeOut = step < numberOfSteps - 1;
        this.cycle = 0;
        this.animating = true;
        weakReferenceTimer.restart();
    }

    /**
     * {@inheritDoc}
     */
    public int getIconHeight() {
        return icon.getIconHeight();
    }

    /**
     * {@inheritDoc}
     */
    public int getIconWidth() {
        return icon.getIconWidth();
    }

    /**
     * {@inheritDoc}
     */
    public void paintIcon(Component c, Graphics g, int x, int y) {
        Graphics2D g2d = (Graphics2D)g;
        // The first component that paints this icon becomes the repaint target, unless
        // setUpdateComponent was called before.
        if (this.c == null)
            this.c = c;
        // Step 0 gives opacity 1. With 30 steps, step 15 gives 0.5. Step never passes
        // numberOfSteps-1, so the lowest opacity is 1/30.
        float percent = 1 - ((float) step / (float) numberOfSteps);
        Composite comp = g2d.getComposite();
        g2d.setComposite(AlphaComposite.getInstance(AlphaComposite.SRC_OVER, percent));
        try {
            icon.paintIcon(null /*do not pass component here*/, g, x, y);
        } finally {
            // The composite is restored even if painting throws, so later painting on this
            // Graphics is not faded.
            g2d.setComposite(comp);
        }
        // The animation ends only on a paint at full opacity once cycle equals numberOfCylces.
        // Clearing animating makes the listener fire once per run.
        if (animating && percent == 1 && numberOfCylces > 0 && numberOfCylces == cycle) {
            weakReferenceTimer.stop();
            animating = false;
            if(listener != null)
                listener.animationEnded();
        }
    }

    /** {@inheritDoc} */
    @Override
    public void actionPerformed(ActionEvent e) {
        if (fadeOut)
            step++;
        else
            step--;
        // A cycle is counted each time step returns to 0.
        if (step == 0)
            cycle = Math.max(cycle + 1, 1);
        // Direction flips at both ends, so with 30 steps the step runs 0 to 29 and back to 0,
        // which is 58 ticks per cycle.
        if (step == numberOfSteps-1 || step == 0)
            fadeOut = !fadeOut;
        if (c != null)
            c.repaint();
    }

    /**
     * Simple event fired from the fader after the animation has completed.
     */
    public interface FadeListener {

        /**
         * Fired from the fader after the animation has completed.
         */
        public void animationEnded();
    }
}
