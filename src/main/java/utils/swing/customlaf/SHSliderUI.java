/*
 * Slider UI that paints a round thumb and a one-pixel line for the track, and paints no ticks and
 * no focus ring. A custom track listener sets isDragging while a press that began on the thumb is
 * held; paintThumb reads it to choose the pressed fill. The listener also keeps isRollover and
 * wasRollover, comparing them so the slider repaints only when the pointer crosses the thumb edge.
 */
package utils.swing.customlaf;

import java.awt.Dimension;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.Rectangle;
import java.awt.RenderingHints;
import java.awt.Shape;
import java.awt.event.MouseEvent;
import java.awt.geom.Arc2D;

import javax.swing.JComponent;
import javax.swing.JSlider;
import javax.swing.plaf.ComponentUI;
import javax.swing.plaf.basic.BasicSliderUI;

/**
 * Implementation of <code>SliderUI</code> for simple style.
 */
public class SHSliderUI extends BasicSliderUI
{

   /**
    * Rollover state; wasRollover holds the value at the last repaint, so a repaint happens only
    * when the state changes.
    */
   protected boolean isRollover = false;
   protected boolean wasRollover = false;
   /**
    * True from a press on the thumb until the next release.
    */
   protected boolean isDragging = false;

   public SHSliderUI()
   {
      // No slider is passed here; the basic UI receives its slider when installUI is called.
      super(null);
   }

   /* Creates a listener to handle track events in the specified slider.
    * @see BasicSliderUI.TrackListener
    */
   protected BasicSliderUI.TrackListener createTrackListener(JSlider slider)
   {
      return new MyTrackListener();
   }

   /* Returns the fixed size in which the thumb is painted.
    */
   protected Dimension getThumbSize()
   {
      // Fixed at 12 by 12 and not scaled, so thumbRect is laid out at this size.
      return new Dimension(12, 12);
   }

   /**
    * Empty, so no focus indicator is painted.
    */
   public void paintFocus(Graphics g)
   {
   }

   public void paintThumb(Graphics g)
   {
      Graphics2D g2d = (Graphics2D)g;

      g2d.setRenderingHint(RenderingHints.KEY_ANTIALIASING,
         RenderingHints.VALUE_ANTIALIAS_ON);
      g2d.setRenderingHint(RenderingHints.KEY_RENDERING,
         RenderingHints.VALUE_RENDER_QUALITY);

      Dimension thumbSize = getThumbSize();
      // Insetting by 1 on each side gives a 10 by 10 circle inside thumbRect, which leaves room
      // for the border stroke.
      Shape s = new Arc2D.Float(thumbRect.x + 1, thumbRect.y + 1,
         thumbSize.width - 2, thumbSize.height -2, 0, 360,
         Arc2D.OPEN);
      // The pressed-style fill is used while isDragging is true.
      g2d.setPaint(SHButtonUI.getFill(SHUI.BUTTON_NORMAL,
         slider.isEnabled(), thumbSize.height, isDragging));
      g2d.fill(s);
      g2d.setStroke(SHButtonUI.getBorderStroke());
      g2d.setColor(SHButtonUI.getBorderColor(SHUI.BUTTON_NORMAL,
         slider.isEnabled()));
      g2d.draw(s);
   }

   public static ComponentUI createUI(JComponent c)
   {
      // Clears opacity on each component the UI is created for, so the area around the track is
      // not filled.
      c.setOpaque(false);
      return new SHSliderUI();
   }

   /** Ticks are not painted. */
   public void paintTicks(Graphics g)
   {
   }

   /** Paints the track as a single line. */
   public void paintTrack(Graphics g)
   {
     Graphics2D g2d = (Graphics2D)g;
     Rectangle trackBounds = trackRect;

     if ( slider.getOrientation() == JSlider.HORIZONTAL )
     {
       // The line is drawn at y = 1 after translating by cy, so it lands at trackBounds.y + height
       // / 2; for a height of 20, cy is 9 and the line sits 10 pixels down.
       int cy = ( trackBounds.height / 2 ) - 1;
       int cw = trackBounds.width;

       g.translate( trackBounds.x, trackBounds.y + cy );
       try
       {
         g.setColor(SHUI.SLIDER_TRACK);
         g.drawLine(0, 1, cw, 1);
       }
       finally
       {
         // The finally block reverses the translate, so a failed draw does not leave the Graphics
         // offset.
         g.translate( -trackBounds.x, -(trackBounds.y + cy) );
       }
     }
     else
     {
       // Same centring as the horizontal case, applied on x.
       int cx = ( trackBounds.width / 2 ) - 1;
       int ch = trackBounds.height;

       g.translate( trackBounds.x + cx, trackBounds.y );
       try
       {
         g.setColor(SHUI.SLIDER_TRACK);
         g.drawLine(1, 0, 1, ch);
       }
       finally
       {
         g.translate( -(trackBounds.x + cx), -trackBounds.y );
       }
     }
   }

   /**
    * Minor ticks run from 0 to half the tick area height less 1; for a height of 10 that is 4.
    */
   protected void paintMinorTickForHorizSlider( Graphics g, Rectangle tickBounds, int x )
   {
      g.setColor( SHUI.SLIDER_TICKS );
      g.drawLine(x, 0, x, tickBounds.height / 2 - 1 );
   }

   /**
    * Major ticks run almost the full height, 8 for a height of 10.
    */
   protected void paintMajorTickForHorizSlider( Graphics g, Rectangle tickBounds, int x )
   {
      g.setColor( SHUI.SLIDER_TICKS );
      g.drawLine(x, 0, x, tickBounds.height - 2);
   }

   /**
    * Vertical ticks follow the same rule as the horizontal ones, measured on the width.
    */
   protected void paintMinorTickForVertSlider( Graphics g, Rectangle tickBounds, int y )
   {
      g.setColor( SHUI.SLIDER_TICKS );
      g.drawLine(0, y, tickBounds.width / 2 - 1, y);
   }

   protected void paintMajorTickForVertSlider( Graphics g, Rectangle tickBounds, int y )
   {
      g.setColor( SHUI.SLIDER_TICKS );
      g.drawLine(0, y, tickBounds.width - 2, y);
   }

   class MyTrackListener extends BasicSliderUI.TrackListener
   {
      MyTrackListener()
      {
         super();
      }

      public void mouseReleased(MouseEvent e)
      {
         super.mouseReleased(e);
         // Cleared after the basic handler has finished the release, and the repaint then draws
         // the thumb as not pressed.
         isDragging = false;
         slider.repaint();
      }

      public void mousePressed(MouseEvent e)
      {
         super.mousePressed(e);
         // A press on the track outside the thumb leaves isDragging false, so only a grab of the
         // thumb shows the pressed fill.
         if(thumbRect.contains(e.getX(),e.getY())) {
            isDragging = true;
         }
         slider.repaint();
      }

      /**
       * Resets both flags when the pointer enters and only records whether it is over the thumb;
       * no repaint happens here.
       */
      public void mouseEntered(MouseEvent e)
      {
         isRollover = false;
         wasRollover = false;

         if(thumbRect.contains(e.getX(),e.getY())) {
            isRollover = true;
         }
      }

      public void mouseExited(MouseEvent e)
      {
         isRollover = false;

         // A repaint happens only if the previous state was rollover; entering and then leaving
         // without any move causes none.
         if(isRollover != wasRollover)
         {
            slider.repaint();
            wasRollover = isRollover;
         }
      }

      public void mouseDragged(MouseEvent e)
      {
         // Sets rollover while dragging without updating wasRollover or repainting, so the next
         // move or exit settles the state.
         if(thumbRect.contains(e.getX(),e.getY()))
            isRollover = true;
         super.mouseDragged(e);
      }

      public void mouseMoved(MouseEvent e)
      {
         if(thumbRect.contains(e.getX(),e.getY()))
         {
            isRollover = true;

            // A repaint happens only when the pointer first enters the thumb, not on every move
            // within it.
            if(isRollover != wasRollover)
            {
               slider.repaint();
               wasRollover = isRollover;
            }
         }
         else{
            isRollover = false;

            if(isRollover != wasRollover)
            {
               slider.repaint();
               wasRollover = isRollover;
            }
         }
      }
   }
}
