/*
 * Draws concentric progress rings, one per ProgressRef in the list, outermost first, each as a
 * background arc plus a foreground arc from the ref's start to its progress. paintFrame, the frame
 * hook of the animated base, holds list_LOCK while it prunes finished refs and draws. That lock
 * also guards addProgressRef and clearProgressRefs, so subclasses can rebuild the list from other
 * threads. Each ring takes a band of thick pixels of diameter, and rings are drawn inward until
 * the space runs out. The on and off state is just the base frame interval.
 */
package utils.swing.icons;

import java.awt.AlphaComposite;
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

public class CircularProgressIcon extends AbstractAnimatedIcon {

  /**
   * Painted in place of the rings while the list is empty; when null, an empty list draws nothing.
   */
  private Icon alternate;

  ColorProvider colorProvider;

  /**
   * The diameter shrinks by thick per ring and the offset grows by thick/2, while the stroke is
   * thick/2 - buffer wide, so buffer opens a gap between neighbouring rings.
   */
  protected int thick = QuaneVikLookAndFeel.scale(20);
  private int buffer = 0;
  private boolean forceInnerSpace = true;
  private final int w;
  private final int h;
  /**
   * Every shown access to list takes this lock, including the whole drawing pass.
   */
  private final Object list_LOCK = new Object();
  private final LinkedList<ProgressRef> list = new LinkedList<ProgressRef>();
  private boolean drawBackground = true;
  /*
   * Remove a Progress Ref when it reaches complete.
   */
  private boolean removeWhenDone = true;
  /**
   * When true, both arc colours come from the provider, keyed by the current progress, instead of
   * the ref's stored colours.
   */
  private boolean baseColorOnValue = false;
  private boolean fadeToTarget = false;
  private boolean drawDebugBorder = false;

  /**
   * Margin taken off both sides of the width before the rings are fitted.
   */
  private int outerBuffer = 0;
  /**
   * Ranges from 0 to 255; below 255, drawing uses SRC_OVER at alpha/255, and a negative value
   * makes AlphaComposite.getInstance throw.
   */
  private int alpha = 255;
  private boolean ignoreWRT = true;
  private boolean hidden = false;

  public CircularProgressIcon(int w, int h, ColorProvider colorProvider) {
    super(0, 41);
    this.w = w;
    this.h = h;
    this.colorProvider = colorProvider;
  }

  /**
   * While hidden, paintFrame returns before drawing the rings or the alternate icon.
   */
  public void setHidden(boolean hidden) {
    this.hidden = hidden;
  }

  /*
   * If true (default) the inner space will be given to inner rings. Otherwise, inner spacing will
   * dissapear, and rings will augmented.
   */
  public void setForceInnerSpace(boolean b) {
    forceInnerSpace = b;
  }

  public void setArcDimensions(int thickness, int buffer) {
    this.thick = thickness;
    this.buffer = buffer;
  }


  public void setBaseColorOnValue(boolean baseColorOnValue) {
    this.baseColorOnValue = baseColorOnValue;
  }

  public void setRemoveWhenDone(boolean remove) {
    this.removeWhenDone = remove;
  }

  public int getThickness() {
    return thick;
  }

  protected void clearProgressRefs() {
    synchronized (list_LOCK) {
      list.clear();
    }
  }

  public void addProgressRef(ProgressRef ref) {
    synchronized (list_LOCK) {
      list.add(ref);
    }
    // New refs get the provider's colours for value 0 after they join the list.
    generateColorsFor(ref);
  }

  protected void generateColorsFor(ProgressRef ref) {
    ref.setForeground(colorProvider.nextColor(0));
    ref.setBackground(colorProvider.nextBackgroundColor(0));
  }

  public void setColorProvider(ColorProvider colorProvider) {
    this.colorProvider = colorProvider;
  }

  /**
   * Example: w 100, outerBuffer 0 and thick 20 fit 5 rings, so with 3 refs the result is 3.
   */
  protected int getMaxVisibleRings() {
    int size = (w - 2* outerBuffer);
    int min;
    synchronized (list_LOCK) {
      min = Math.min((size / thick), list.size());
    }
    return min;
  }

  /*
   * override where need updating Component to get animation cadence.
   */
  public void setUpdateComponent(Component c) {
  }

  /**
   * The caller's rendering hints are saved and put back in the outer finally, after quality hints
   * are forced for the drawing.
   */
  @Override
  protected void paintFrame(Component c, Graphics g, int x, int y) {
    Graphics2D g2 = (Graphics2D) g;
    RenderingHints renderingHints = g2.getRenderingHints();
    try {
      g2.setRenderingHint(RenderingHints.KEY_FRACTIONALMETRICS,
          RenderingHints.VALUE_FRACTIONALMETRICS_ON);

      g2.setRenderingHint(RenderingHints.KEY_ALPHA_INTERPOLATION,
          RenderingHints.VALUE_ALPHA_INTERPOLATION_QUALITY);

      g2.setRenderingHint(RenderingHints.KEY_RENDERING, RenderingHints.VALUE_RENDER_QUALITY);

      g2.setRenderingHint(RenderingHints.KEY_INTERPOLATION, RenderingHints.VALUE_INTERPOLATION_BICUBIC);

      g2.setRenderingHint(RenderingHints.KEY_STROKE_CONTROL, RenderingHints.VALUE_STROKE_PURE);

      g2.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);

      // The check for hidden and the pruning both happen under the lock, so the list can't change
      // between pruning and drawing.
      synchronized (list_LOCK) {

        if (hidden) {
          return;
        }


        if (list.size() == 0) {
          if (alternate != null) {
            alternate.paintIcon(c, g, x, y);
          }
          return;
        }

        if (this.removeWhenDone) {
          // Walking backwards keeps the indices not yet visited valid while elements are removed.
          for (int i = list.size() - 1; i >= 0; i--) {
            if (list.get(i).getProgress() >= 1) {
              list.remove(i);
            }
          }
        }


        // size is the diameter of the outermost ring's path and add is the offset of its box from
        // x and y. Example: w 100, outerBuffer 0, thick 20 gives size 89 and add 5.5. With a 10
        // pixel stroke the ring spans 0.5 to 99.5.
        double size = (w - 2* outerBuffer);
        double add = outerBuffer;

        size -= thick/2f;
        size -= 1;

        add += thick / 4f;
        add += .5;


        // The foreground uses round caps for rounded ends, while the background uses butt caps so
        // its ends meet the foreground flush.
        BasicStroke fgStroke = new BasicStroke(thick / 2f - buffer, BasicStroke.CAP_ROUND, BasicStroke.JOIN_MITER);
        BasicStroke bgStroke = new BasicStroke(thick / 2f - buffer, BasicStroke.CAP_BUTT, BasicStroke.JOIN_MITER);

        float sizef = w;

        // The foreground arc is drawn in two clipped passes: first the top-right quarter plus the
        // bottom half, then the top-left quarter.
        Rectangle2D topRightRect = new Rectangle2D.Float(x + sizef/2, y, sizef/2, sizef/2);
        Rectangle2D topLeftRect = new Rectangle2D.Float(x, y, sizef/2, sizef/2);
        Rectangle2D bottomRect = new Rectangle2D.Float(x, y + sizef/2, sizef, sizef/2);

        Area union = new Area(topRightRect);
        union.add(new Area(bottomRect));


        Composite oldComposite = g2.getComposite();
        if (alpha < 255) {
          g2.setComposite(AlphaComposite.getInstance(AlphaComposite.SRC_OVER, alpha / 255f));
        }
        try {
          for (ProgressRef progressRef : list) {
            // With forceInnerSpace, drawing stops once a ring's diameter would not exceed thick,
            // leaving the centre empty. Otherwise it goes on until the diameter drops below 1.
            if (forceInnerSpace && (size <= thick)) {
              break;
            }
            if ((size < 1)) {
              break;
            }
            double complete = progressRef.getProgress();
            double start = progressRef.getStart();

            // Java2D angles run counterclockwise from three o'clock, so 90 - 360p puts 0 at twelve
            // o'clock and moves clockwise. Example: start 0 and complete .25 give startAngle 90,
            // endAngle 0 and extent -90.
            double startAngle = 90 - 360 * start;
            double endAngle = 90 - 360 * complete;

            double extent = endAngle - startAngle;

            if (drawBackground) {
              if (baseColorOnValue) {
                g2.setColor(colorProvider.nextBackgroundColor(complete));
              } else{
                g2.setColor(progressRef.getBackground());
              }
              // Starting at endAngle with extent -360 - extent covers the rest of the circle. For
              // extent -90 it sweeps -270, from three o'clock clockwise back to twelve.
              Arc2D.Double aDouble =
                  new Arc2D.Double(x + add, y + add, size, size, endAngle, -360 - extent, Arc2D.OPEN);
              g2.setStroke(bgStroke);
              g2.draw(aDouble);
            }
            g2.setStroke(fgStroke);

            if (start < complete) {
              if (baseColorOnValue) {
                g2.setColor(colorProvider.nextColor(complete));
              } else if (fadeToTarget) {
                g2.setColor(getFadeColour(progressRef.getForeground(), progressRef.getBackground(), complete));
              } else {
                g2.setColor(progressRef.getForeground());
              }

              Shape clip = g2.getClip();
              try {
                g2.clip(union);

                // With start 0, beginning 20 degrees earlier puts the round start cap in the
                // top-left quarter, which the clip cuts off, so the visible arc starts with a
                // straight edge at twelve o'clock.
                double extentOffset = 20f;
                Arc2D.Double arc = new Arc2D.Double(x + add, y + add, size, size, startAngle + extentOffset, extent - extentOffset,
                    Arc2D.OPEN);

                g2.draw(arc);

                // The first clip leaves out the top-left quarter, so the part of the arc there is
                // drawn again under that quarter only, intersected with the caller's clip.
                // Example: start 0 and complete .9 give an arc from -90 with extent -144, ending
                // at -234 as before. The threshold sits below .75 so the round end cap is shown as
                // it enters that quarter.
                if (complete > .7) {
                  g2.setClip(clip);
                  g2.clip(topLeftRect);
                  g2.draw(new Arc2D.Double(x + add, y + add, size, size, startAngle - 180, extent + 180, Arc2D.OPEN));
                }
              } finally {
                g2.setClip(clip);
              }

            }

            // Shrinking the diameter by thick and moving the box by half of that keeps the rings
            // concentric.
            size -= thick;
            add += thick / 2f;
          }

        } finally {
          g2.setComposite(oldComposite);
        }

      }

      if (drawDebugBorder) {
        g2.setStroke(new BasicStroke(1));
        g2.setColor(Color.lightGray);
        g2.drawRect(x, y, w, h);
      }

    } finally {
      g2.setRenderingHints(renderingHints);
    }
  }

  /**
   * Blends linearly from bg at 0 to fg at 1. Example: a background red of 0 and a foreground red
   * of 200 at .5 give 100.
   */
  private Color getFadeColour(Color fg, Color bg, double complete) {
    int rDiff = fg.getRed() - bg.getRed();
    int gDiff = fg.getGreen() - bg.getGreen();
    int bDiff = fg.getBlue() - bg.getBlue();
    return new Color(bg.getRed() + (int)((complete)*rDiff), bg.getGreen() + (int)((complete)*gDiff), bg.getBlue() + (int)((complete)*bDiff));
  }

  public void setDrawBackground(boolean b) {
    this.drawBackground = b;
  }

  @Override
  public int getIconWidth() {
    return w;
  }

  @Override
  public int getIconHeight() {
    return h;
  }

  public void setAlpha(int alpha) {
    this.alpha = alpha;
  }

  /**
   * On means a positive frame interval. switchOn sets 41, the same value passed to the base
   * constructor.
   */
  public boolean isOn() {
    return getFrameInterval() > 0;
  }

  public void switchOff() {
    setFrameInterval(0);
  }

  public void switchOn() {
    setFrameInterval(41);
  }

}
