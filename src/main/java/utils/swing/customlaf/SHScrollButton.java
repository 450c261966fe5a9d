/*
 * Draws a scroll bar arrow button as a small open chevron with no border and no background,
 * rotated to match the button's direction. The constructor builds the chevron once, pointing up
 * around the origin. paint centres it in the button and rotates it. The preferred size is a square
 * whose side is the width passed in.
 */
package utils.swing.customlaf;

import java.awt.Dimension;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.Insets;
import java.awt.RenderingHints;
import java.awt.geom.AffineTransform;
import java.awt.geom.GeneralPath;

import javax.swing.SwingConstants;
import javax.swing.plaf.basic.BasicArrowButton;

public class SHScrollButton extends BasicArrowButton
{
   /** The scroll button width. */
   private int buttonWidth;
   private GeneralPath arrowPath;

   public SHScrollButton(int orientation, int width)
   {
      super(orientation);
      buttonWidth = width;
      setBorder(null);
      setOpaque(false);
      setRolloverEnabled(true);
      setMargin(new Insets(0, 0, 0, 0));

      // Integer division gives the points (-3, 1), (0, -1) and (3, 1), an upward chevron 6 wide
      // and 2 high centred on the origin.
      int arrowWidth = 6;
      arrowPath = new GeneralPath();
      arrowPath.moveTo(-arrowWidth / 2, arrowWidth / 4);
      arrowPath.lineTo(0, -arrowWidth / 4);
      arrowPath.lineTo(arrowWidth / 2, arrowWidth / 4);
   }

   public void paint(Graphics g)
   {
      Graphics2D g2d = (Graphics2D)g;

      g2d.setRenderingHint(RenderingHints.KEY_ANTIALIASING,
         RenderingHints.VALUE_ANTIALIAS_ON);
      g2d.setRenderingHint(RenderingHints.KEY_RENDERING,
         RenderingHints.VALUE_RENDER_QUALITY);

      g2d.setColor(SHUI.SCROLL_BUTTON_ARROW);

      // NORTH, and any direction not tested below, keeps 0 because the path already points up;
      // SOUTH turns it 180 degrees, EAST 90 and WEST 270.
      double theta = 0;

      if(getDirection() == SwingConstants.SOUTH)
         theta = Math.PI;
      else if(getDirection() == SwingConstants.EAST)
         theta = Math.PI / 2;
      else if(getDirection() == SwingConstants.WEST)
         theta = Math.PI * 3 / 2;

      AffineTransform oldTransform = g2d.getTransform();

      try
      {
         // Moving the origin to the button centre first makes the rotation turn the chevron in
         // place rather than about the corner.
         g2d.translate(getWidth() / 2, getHeight() / 2);
         g2d.rotate(theta, 0, 0);
         g2d.draw(arrowPath);
      }
      finally
      {
         g2d.setTransform(oldTransform);
      }
   }

   public Dimension getPreferredSize()
   {
      // Both sides use the width from the constructor, so the button is square.
      return new Dimension(buttonWidth, buttonWidth);
   }
}
