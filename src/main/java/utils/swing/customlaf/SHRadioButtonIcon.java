/*
 * Paints a radio button indicator as a filled circle with a border, sized by
 * QuaneVikLookAndFeel.scale(16), and adds a small centred dot when the button is selected. The
 * fill and border come from SHButtonUI, so the circle matches the button styling. All translation
 * is undone in a finally block, so the caller's Graphics transform is left as it was.
 */
package utils.swing.customlaf;

import java.awt.BasicStroke;
import java.awt.Component;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.RenderingHints;
import java.awt.Shape;
import java.awt.geom.AffineTransform;
import java.awt.geom.Arc2D;
import java.awt.geom.GeneralPath;

import javax.swing.Icon;
import javax.swing.JRadioButton;
import javax.swing.plaf.UIResource;

/**
 * Radio button icon drawn as a filled, bordered circle, with a small centred dot when selected;
 * its size follows QuaneVikLookAndFeel.scale(16).
 */
public class SHRadioButtonIcon implements Icon, UIResource
{
   private static GeneralPath tick;

   static
   {
      double factor = QuaneVikLookAndFeel.getScalingFactor();

      tick = new GeneralPath();
      tick.moveTo(factor * 3.0, factor * 8.0);
      tick.lineTo(factor * 6.0, factor * 12.0);
      tick.lineTo(factor * 12.0, factor * 4.0);
   }

   public void paintIcon(Component c, Graphics g, int x, int y)
   {
      Graphics2D g2d = (Graphics2D)g;
      // The cast requires the icon to be painted only on a JRadioButton; any other component
      // throws ClassCastException here.
      JRadioButton button = (JRadioButton)c;

      g2d.setRenderingHint(RenderingHints.KEY_ANTIALIASING,
         RenderingHints.VALUE_ANTIALIAS_ON);
      g2d.setRenderingHint(RenderingHints.KEY_RENDERING,
         RenderingHints.VALUE_RENDER_QUALITY);

      int size = QuaneVikLookAndFeel.scale(16);
      // The icon width and height come from the same scale(16) call as size, so both buffers are 0
      // as written and the circle fills the icon bounds.
      int bufferX = (getIconWidth() - size) / 2;
      int bufferY = (getIconHeight() - size) / 2;
      AffineTransform at = g2d.getTransform();

      try
      {
         g2d.translate(x + bufferX, y + bufferY);

         // Draw background and border
         Arc2D outerCircle = new Arc2D.Float(0, 0, size, size, 0, 360,
            Arc2D.OPEN);

         // The fill depends on whether the component is enabled and on whether the button model is
         // armed, so a pressed button is painted differently.
         g2d.setPaint(SHButtonUI.getFill(SHUI.BUTTON_NORMAL, c.isEnabled(),
            getIconHeight() - y, button.getModel().isArmed()));
         g2d.fill(outerCircle);
         g2d.setStroke(SHButtonUI.getBorderStroke());
         g2d.setColor(SHButtonUI.getBorderColor(SHUI.BUTTON_NORMAL,
            button.isEnabled()));
         g2d.draw(outerCircle);

         if(button.isSelected())
         {
            // The dot is a fixed 6 pixels and is not scaled; with size 16 the translate below
            // shifts by (16 - 6) / 2 = 5, which centres it.
            int smallerCircleSize = 6;
            g2d.translate((size - smallerCircleSize) / 2,
               (size - smallerCircleSize) / 2);
            Shape innerCircle = new Arc2D.Float(0, 0, smallerCircleSize,
               smallerCircleSize, 0, 360, Arc2D.OPEN);

            // A 1-pixel stroke keeps the dot's outline thin, so filling and then drawing it only
            // softens its edge.
            g2d.setStroke(new BasicStroke(1));

            if(button.isEnabled())
               g2d.setColor(SHUI.RADIO_BLOB);
            else
               g2d.setColor(SHUI.RADIO_BLOB_DISABLED);
            g2d.fill(innerCircle);
            g2d.draw(innerCircle);
         }
      }
      finally
      {
         // Undoes both translates, so later painting on the same Graphics is not offset.
         g2d.setTransform(at);
      }
   }

   public int getIconWidth()
   {
      return QuaneVikLookAndFeel.scale(16);
   }

   public int getIconHeight()
   {
      return QuaneVikLookAndFeel.scale(16);
   }
}
