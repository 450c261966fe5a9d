/*
 * Wraps another icon and paints it with an opacity that falls and rises as a weak-reference timer
 * moves a step counter. Each tick moves step by one, reverses direction at 0 or numberOfSteps - 1,
 * counts a cycle each time step returns to 0, and repaints the first component painted on.
 * Painting at full opacity once the cycle count equals numberOfCylces stops the timer and notifies
 * the listener once. restart resets the direction, the cycles and the timer, but not step.
 */
package utils.swing.icons;

import java.awt.AlphaComposite;
import java.awt.Component;
import java.awt.Composite;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.Icon;

import utils.swing.WeakSwingReferenceTimer;

/*
 * An icon wrapper that fades in and out
 */
public class FadeIcon implements ActionListener, Icon {

  private final int numberOfSteps;

  private final Icon icon;
  private Component c;
  private boolean fadeOut = true;
  private final int numberOfCylces;
  private int step = 0;
  private int cycle = 0;
  private boolean animating = true;
  private final WeakSwingReferenceTimer weakReferenceTimer;
  private FadeListener listener;

  public void setFadeListener(FadeListener listener) {
    this.listener = listener;
  }

  /**
   * Constructor
   * @param parent any parent icon
   * @param steps number of steps in a cycle
   * @param stepsPerSecond steps per second
   * @param numberOfCylces number of cycles ( 1 for fade out )
   * @param start true if should start immediately
   */
  public FadeIcon(Icon parent, int steps, final int stepsPerSecond, int numberOfCylces, boolean start) {
    this.icon = parent;
    this.numberOfSteps = steps;
    this.numberOfCylces = numberOfCylces;
    // The tick period is 1000/stepsPerSecond ms, so 20 gives 50 ms. A stepsPerSecond of 0 throws
    // ArithmeticException.
    weakReferenceTimer = new WeakSwingReferenceTimer(this, (1000/stepsPerSecond));
    if (start) {
      weakReferenceTimer.start();
    }
  }

  public void restart() {
    fadeOut = true;
    cycle=0;
    animating = true;
    weakReferenceTimer.restart();
  }

  @Override
  public int getIconHeight() {
    return icon.getIconHeight();
  }

  @Override
  public int getIconWidth() {
    return icon.getIconWidth();
  }

  @Override
  public void paintIcon(Component c, Graphics g1, int x, int y) {
    Graphics2D g2d = (Graphics2D)g1;
    if (this.c == null) {
      this.c = c;
    }
    // Step 0 is fully opaque. Since direction flips at numberOfSteps - 1, the lowest opacity is
    // 1/numberOfSteps; with 10 steps, step 9 gives 0.1.
    float percent = 1.0f-(float)step/(float)(numberOfSteps);
    Composite comp = g2d.getComposite();
    g2d.setComposite(AlphaComposite.getInstance(AlphaComposite.SRC_OVER, percent));
    try {
      // The wrapped icon always gets a null component.
      icon.paintIcon(null, g1, x, y);
    } finally {
      g2d.setComposite(comp);
    }
    if (animating && percent == 1 && numberOfCylces == cycle) {
      weakReferenceTimer.stop();
      animating = false;
      if (listener != null) {
        listener.animationEnded();
      }
    }
  }

  @Override
  public void actionPerformed(ActionEvent e) {
    if (fadeOut) {
      step++;
    } else {
      step--;
    }
    if (step == 0) {
      // Example with 3 steps and 1 cycle: ticks give steps 1, 2 (turn), 1, 0 (cycle becomes 1,
      // turn), and the next paint at full opacity stops the timer.
      cycle = (Math.max(cycle + 1, 1));
    }
    if (step == numberOfSteps -1 || step == 0) {
      fadeOut = !fadeOut;
    }
    if (c != null) {
      c.repaint();
    }
  }


  public interface FadeListener {

    void animationEnded();

  }
}
