/*
 * Separator UI that draws a horizontal separator as one light grey line across its middle and
 * hands vertical separators to the basic painter. In either orientation the preferred and minimum
 * sizes are 6 pixels thick with zero length, so the layout decides the length.
 */
package utils.swing.customlaf;

import java.awt.Color;
import java.awt.Dimension;
import java.awt.Graphics;

import javax.swing.JComponent;
import javax.swing.JSeparator;
import javax.swing.SwingConstants;
import javax.swing.plaf.ComponentUI;
import javax.swing.plaf.basic.BasicSeparatorUI;

public class SHSeparatorUI extends BasicSeparatorUI
{
   public static ComponentUI createUI(JComponent c)
   {
      return new SHSeparatorUI();
   }

   public void installUI(JComponent c)
   {
      super.installUI(c);
   }

   public void paint(Graphics g, JComponent c)
   {
      JSeparator separator = (JSeparator)c;

      // Only horizontal separators get the custom line; vertical ones keep the basic look.
      if(separator.getOrientation() == SwingConstants.HORIZONTAL)
      {
         // With the preferred height of 6 the line falls at y = 3.
         int y = c.getHeight() / 2;

         g.setColor(new Color(200, 200, 200));
         g.drawLine(0, y, c.getWidth(), y);
      }
      else
         super.paint(g, c);
   }

   /**
    * Extended to use a separator thickness of 6.
    */
   @Override
   public Dimension getPreferredSize(JComponent c)
   {
      // A length of 0 means the separator asks for no length of its own, so the container
      // stretches it.
      if(((JSeparator)c).getOrientation() == SwingConstants.VERTICAL)
         return new Dimension(6, 0);
      else
         return new Dimension(0, 6);
   }

   /**
    * Extended to use a separator thickness of 6.
    */
   public Dimension getMinimumSize(JComponent c)
   {
      if(((JSeparator)c).getOrientation() == SwingConstants.VERTICAL)
         return new Dimension(6, 0);
      else
         return new Dimension(0, 6);
   }
}
