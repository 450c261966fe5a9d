package utils.swing.customlaf;

import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.Rectangle;
import java.awt.RenderingHints;
import java.awt.Shape;
import java.awt.event.MouseEvent;
import java.awt.geom.RoundRectangle2D;

import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.SwingConstants;
import javax.swing.plaf.ComponentUI;
import javax.swing.plaf.basic.BasicScrollBarUI;

/**
 * Scroll bar with a flat track, one edge line and a rounded thumb; the arrow buttons are
 * SHScrollButton of width WIDTH.
 */
public class SHScrollBarUI extends BasicScrollBarUI
{
   /** The width of the scroll buttons. */
   public static final int WIDTH = 16;

   /**
    * The orientation, cached on the first call to paint().
    */
   private int orientation = -1;
   private boolean isRollover = false;
   private boolean wasRollover = false;
   /**
    * Light or dark colouring of the track.
    */
   private SHStyle.ColorType colorType = SHStyle.ColorType.LIGHT;

   public void setColorType(SHStyle.ColorType colorType)
   {
      this.colorType = colorType;
      if (scrollbar != null)
         scrollbar.repaint();
   }

   protected void installDefaults()
   {
      super.installDefaults();
      // Must follow super.installDefaults, which installs the default border that is removed here.
      scrollbar.setBorder(null);
   }

   /**
    * Return a UI object for the specified component.
    *
    * @see ComponentUI#createUI
    *
    * @param c the component to create a UI object for
    * @return a UI object for the specified component
    */
   public static ComponentUI createUI(JComponent c)
   {
      return new SHScrollBarUI();
   }

   /**
    * Create the decrease button for the scroll bar.  Uses a custom button
    * implementation.
    *
    * @param orientation the direction of the button
    * @return the new button
    */
   @Override
   protected JButton createDecreaseButton(int orientation)
   {
      return new SHScrollButton(orientation, WIDTH);
   }

   /**
    * Create the increase button for the scroll bar.  Uses a custom button
    * implementation.
    *
    * @param orientation the direction of the button
    * @return the new button
    */
   @Override
   protected JButton createIncreaseButton(int orientation)
   {
      return new SHScrollButton(orientation, WIDTH);
   }

   /**
    * Paints the track background, the track edge line and the scrollbar
    * thumb.
    *
    * @param c the component
    * @param g the paint graphics
    */
   public void paint(Graphics g, JComponent c)
   {
      if(orientation == -1)
         orientation = scrollbar.getOrientation();

      Rectangle trackBounds = getTrackBounds();
      Graphics2D g2d = (Graphics2D)g;

      g2d.setRenderingHint(RenderingHints.KEY_ANTIALIASING,
         RenderingHints.VALUE_ANTIALIAS_ON);
      g2d.setRenderingHint(RenderingHints.KEY_RENDERING,
         RenderingHints.VALUE_RENDER_QUALITY);

      Shape s = new RoundRectangle2D.Double(trackBounds.x, trackBounds.y,
         trackBounds.width, trackBounds.height, 8, 8);
      g2d.setColor(colorType == SHStyle.ColorType.DARK ? SHStyle.SLACK_STYLE_DARK_BACKGROUND : SHUI.TRACK_FILL);
      // The whole component is filled, not just the track bounds, so the areas behind the arrow
      // buttons get the track colour too.
      g2d.fillRect(0, 0, c.getWidth(), c.getHeight());
      g2d.setColor(SHUI.TRACK_LINE);

      // The edge line sits at x = 0 for a vertical bar and at y = 0 for a horizontal one.
      if(scrollbar.getOrientation() == SwingConstants.VERTICAL)
         g2d.drawLine(0, 0, 0, c.getHeight());
      else
         g2d.drawLine(0, 0, c.getWidth(), 0);

      // Draw thumb
      float width = SHButtonUI.getBorderStrokeWidth();
      // The thumb shape is shrunk by the border stroke width, e.g. a stroke width of 1 turns a
      // 16x40 thumb into a 15x39 shape.
      Rectangle thumbBounds = getThumbBounds();
      if(scrollbar.getOrientation() == SwingConstants.VERTICAL)
         s = new RoundRectangle2D.Double(thumbBounds.x, thumbBounds.y,
            thumbBounds.width - width, thumbBounds.height - width,
            2, 2);
      else
         s = new RoundRectangle2D.Double(thumbBounds.x, thumbBounds.y,
            thumbBounds.width - width, thumbBounds.height - width,
            2, 2);
      // The fill gradient spans the thumb height and uses the pressed look while isDragging is
      // true.
      g2d.setPaint(SHButtonUI.getFill(SHUI.BUTTON_NORMAL,
         c.isEnabled(), thumbBounds.height, isDragging));
      g2d.fill(s);
      g2d.setStroke(SHButtonUI.getBorderStroke());
      g2d.setColor(SHButtonUI.getBorderColor(SHUI.BUTTON_NORMAL,
         c.isEnabled()));
      g2d.draw(s);
   }

   protected BasicScrollBarUI.TrackListener createTrackListener()
   {
      return new MyTrackListener();
   }

   /**
    * Extended track listener to cause a repaint() when the thumb is pressed
    * or released, and to track rollover over the thumb.
    */
   protected class MyTrackListener extends BasicScrollBarUI.TrackListener
   {
      protected MyTrackListener()
      {
         super();
      }

      public void mouseReleased(MouseEvent e)
      {
         super.mouseReleased(e);
         // The superclass updates isDragging; the repaint makes the thumb fill follow it.
         scrollbar.repaint();
      }

      public void mousePressed(MouseEvent e)
      {
         super.mousePressed(e);
         scrollbar.repaint();
      }

      public void mouseEntered(MouseEvent e)
      {
         // Entering resets both flags without repainting, then marks rollover only if the pointer
         // lands on the thumb.
         isRollover = false;
         wasRollover = false;

         if(getThumbBounds().contains(e.getX(), e.getY()))
            isRollover = true;
      }

      public void mouseExited(MouseEvent e)
      {
         isRollover = false;

         // Repaints only when leaving from a rolled-over state.
         if(isRollover != wasRollover)
         {
            scrollbar.repaint();
            wasRollover = isRollover;
         }
      }

      public void mouseDragged(MouseEvent e)
      {
         // A drag over the thumb sets rollover but neither clears it nor repaints.
         if(getThumbBounds().contains(e.getX(), e.getY()))
            isRollover = true;
         super.mouseDragged(e);
      }

      public void mouseMoved(MouseEvent e)
      {
         if(getThumbBounds().contains(e.getX(), e.getY()))
         {
            isRollover = true;

            // Repaints only on a change of state, so moving within the thumb or within the track
            // causes no repaint per event.
            if(!wasRollover)
            {
               scrollbar.repaint();
               wasRollover = isRollover;
            }
         }
         else
         {
            isRollover = false;

            if(wasRollover)
            {
               scrollbar.repaint();
               wasRollover = isRollover;
            }
         }
      }
   }
}
