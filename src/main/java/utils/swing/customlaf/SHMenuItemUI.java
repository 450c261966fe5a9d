package utils.swing.customlaf;

import java.awt.Color;
import java.awt.Dimension;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.RenderingHints;
import java.awt.Shape;
import java.awt.geom.Rectangle2D;

import javax.swing.ButtonModel;
import javax.swing.Icon;
import javax.swing.JCheckBoxMenuItem;
import javax.swing.JComponent;
import javax.swing.JMenuItem;
import javax.swing.UIManager;
import javax.swing.plaf.ComponentUI;
import javax.swing.plaf.basic.BasicMenuItemUI;

/**
 * Implementation of <code>MenuItemUI</code> for simple style.
 */
public class SHMenuItemUI extends BasicMenuItemUI
{
   /**
    * Static method needed for LAFs.
    */
   public static ComponentUI createUI(JComponent c)
   {
      return new SHMenuItemUI();
   }

   /**
    * Light or dark colouring of the item.
    */
   private final SHStyle.ColorType colorType;

   public SHMenuItemUI()
   {
      this(SHStyle.ColorType.getCurrent());
   }

   public SHMenuItemUI(SHStyle.ColorType colorType)
   {
      this.colorType = colorType;
   }

   protected void installDefaults()
   {
      super.installDefaults();
      if (colorType == SHStyle.ColorType.DARK)
         menuItem.setForeground(QuaneVikLookAndFeel.windowForegroundColor.get(colorType));
   }

   /**
    * Prepare for paint.  Extended to remove the arrow image, and the check
    * icon unless this is a selected check box menu item.
    */
   protected void paintMenuItem(Graphics g, JComponent c,
      Icon checkIcon, Icon arrowIcon, Color background,
      Color foreground, int defaultTextIconGap)
   {
      // Clearing the arrow icon means the superclass never paints a submenu arrow.
      arrowIcon = null;
      // The check icon is kept only for a selected JCheckBoxMenuItem, so plain items and
      // unselected check items show no mark.
      if(!(c instanceof JCheckBoxMenuItem) ||
         !((JCheckBoxMenuItem)c).isSelected())
         checkIcon = null;
      Graphics2D g2d = (Graphics2D)g;

      g2d.setRenderingHint(RenderingHints.KEY_ANTIALIASING,
         RenderingHints.VALUE_ANTIALIAS_ON);
      // The caller's gap is replaced by 4 when painting, while the preferred size is computed with
      // a gap of 8.
      super.paintMenuItem(g, c,
         checkIcon, arrowIcon, background, foreground, 4);
   }

   /**
    * Calculates and returns the preferred size.  Extended to use a fixed
    * text/icon gap of 8.
    */
   protected Dimension getPreferredMenuItemSize(JComponent c,
      Icon checkIcon, Icon arrowIcon, int defaultTextIconGap)
   {
      return super.getPreferredMenuItemSize(c,
         checkIcon, arrowIcon, 8);
   }

   /**
    * Paints the background of a menu item.
    * @param g the paint graphics
    * @param menuItem menu item to be painted
    * @param bgColor selection background color (ignored)
    */
   protected void paintBackground(Graphics g, JMenuItem menuItem, Color bgColor)
   {
      ButtonModel model = menuItem.getModel();
      Color oldColor = g.getColor();
      int menuWidth = menuItem.getWidth();
      int menuHeight = menuItem.getHeight();

      // The whole item is filled with the popup background first, so the bgColor argument never
      // shows; the previous colour is restored before the highlight.
      g.setColor(colorType == SHStyle.ColorType.DARK ? SHStyle.SLACK_STYLE_DARK_BACKGROUND : UIManager.getColor("PopupMenu.background"));
      g.fillRect(0,0, menuWidth, menuHeight);
      g.setColor(oldColor);

      if (model.isArmed())
      {
         Graphics2D g2d = (Graphics2D)g;
         // The highlight runs 2 pixels past both side edges, e.g. a 100-wide item is filled from x
         // = -2 to x = 102.
         Shape s = new Rectangle2D.Float(-2, 0, menuWidth+4, menuHeight);
         g2d.setColor(SHStyle.SELECTION_BACKGROUND);
         g2d.fill(s);
      }
   }
}
