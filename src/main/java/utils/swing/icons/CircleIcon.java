/*
 * Paints a filled circle of a settable colour inside a square of the given size, shrunk by the
 * inset, with half of the inset on each side. When the retina check reports true, the position and
 * size are doubled before the inset is applied. The transform returned by prepareForRetina is put
 * back after drawing.
 */
package utils.swing.icons;

import java.awt.Color;
import java.awt.Component;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.geom.AffineTransform;
import java.awt.geom.Ellipse2D;

import javax.swing.Icon;

import utils.ostools.osx.OSMac;
import utils.swing.SwingUtil;

public class CircleIcon implements Icon {

  final int inset;
  private Color circleColor;
  private final int size;

  public CircleIcon(Color circleColor, int inset, int size) {
    this.circleColor = circleColor;
    this.inset = inset;
    this.size = size;
  }

  @Override
  public void paintIcon(Component c, Graphics g, int x, int y) {
    Graphics2D g2d = (Graphics2D)g;
    SwingUtil.setRenderingHints(g2d);

    AffineTransform ct = SwingUtil.prepareForRetina(g2d);

    try {
      float factor = 1;
      if (OSMac.isOSXRetina()) {
        factor = 2;
      }
      g.setColor(circleColor);
      // Example: with size 16, inset 4 and factor 1 at (0,0), the circle spans 2 to 14 on each
      // axis. With factor 2 it spans 2 to 30.
      float xx = x*factor+inset/2f;
      float yy = y*factor+inset/2f;
      float ww = getIconWidth()*factor-inset;
      float hh = getIconHeight()*factor-inset;
      g2d.fill(new Ellipse2D.Double(xx, yy, ww, hh));
    } finally {
      // Restoring in finally means any transform change made while preparing for retina doesn't
      // carry into later painting, even if fill throws.
      g2d.setTransform(ct);
    }
  }

  @Override
  public int getIconWidth() {
    return size;
  }

  @Override
  public int getIconHeight() {
    return size;
  }

  public void setColor(Color color) {
    this.circleColor = color;
  }

}
