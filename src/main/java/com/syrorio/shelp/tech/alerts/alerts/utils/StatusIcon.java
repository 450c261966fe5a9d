/*
 * Draws a small alert badge of fixed width, a flag or screen icon on the left and a right-aligned
 * number on the right, for use in Swing cells. As an Icon, an instance paints its assigned alert's
 * status through renderStatus, while renderMachines is a static variant that shows a
 * caller-supplied count. Both renderers draw nothing for inactive alerts and both change the font
 * of the Graphics they are given.
 */
package com.syrorio.shelp.tech.alerts.alerts.utils;

import com.syrorio.shelp.proxy.types.LocatedAlert;
import com.syrorio.shelp.tech.access.AccessStyle;

import java.awt.Color;
import java.awt.Component;
import java.awt.Font;
import java.awt.GradientPaint;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.RenderingHints;
import java.awt.geom.Rectangle2D;

import javax.swing.Icon;

import utils.swing.customlaf.QuaneVikLookAndFeel;
import utils.swing.images.ImageLoader;

public class StatusIcon implements Icon
{
 /**
  * The width is fixed at stdWidth, which the static initializer has already computed before any
  * instance exists.
  */
 private int width = stdWidth;
 private int height;
 {
  // The height comes from the in-use machine-state icon so the badge is exactly as tall as that
  // image.
  height = ImageLoader.getImageIcon("images/svg/machine-state/inuse.svg,16").getIconHeight();
 }

 private LocatedAlert alert;
 /**
  * A width of 52 scaled by the look and feel, shared by every instance and by both static
  * renderers to find the badge's left and right edges.
  */
 private static int stdWidth = QuaneVikLookAndFeel.scale(52);

 public static int getStdWidth()
 {
  return stdWidth;
 }

 public static final boolean PAINT_BORDERS = false;

 static Color bgokborder = new Color(222, 228, 235);
 static Color bg = new Color(255, 220, 79);
 /**
  * bgok is the same object as bg, so the gradient in renderMachines runs between one colour.
  */
 static Color bgok = bg;
 static Color border = new Color(232, 192, 32);
 static Color text = new Color(30, 30, 30);

 public static void renderStatus(Graphics g, LocatedAlert alert, int xCenter, int yCenter)
 {
  Color orig = g.getColor();
  Graphics2D g2 = (Graphics2D)g;
  Icon statusIcon = null;

  int paddedHeight = yCenter * 2 - QuaneVikLookAndFeel.scale(2);
  int num = alert.getTriggeredMachines().size();

  boolean draw = false;
  // Inactive alerts draw nothing; an active alert gets a grey flag if any machine is triggered and
  // a blue-down flag when none are.
  if (!alert.isActive())
  {
   draw = false;
  } else if (num > 0)
  {
   draw = true;
   statusIcon = ImageLoader.getImageIcon("images/svg/alert-flags/grey.svg,16");
  } else
  {
   draw = true;
   statusIcon = ImageLoader.getImageIcon("images/svg/alert-flags/blue-down.svg,24");
  }

  if (draw)
  {
   String numstr = "" + num;
   int lhs = xCenter - stdWidth / 2 + 3;
   // The icon is skipped once the count has five or more characters, for example 10000, leaving
   // the badge width to the number.
   if (numstr.length() < 5)
   {
    if (statusIcon != null)
    {
     statusIcon.paintIcon(null, g, lhs, yCenter - statusIcon.getIconHeight() / 2);
    }
   }

   Font font = AccessStyle.MACHINE_TABLE_FONT;
   g.setFont(font);
   lhs += 18;
   int rhs = xCenter + stdWidth / 2 - 3;

   Rectangle2D r2 = font.getStringBounds(numstr, 0, numstr.length(), g2.getFontRenderContext());
   g.setColor(orig);
   int yAdjust = -2;

   // Right-aligned against rhs: with stdWidth 52, xCenter 26 and a string 14 pixels wide, rhs is
   // 49 and drawing starts at x 35; the baseline sits half the text height below the centre,
   // raised by 2.
   g.drawString(numstr, rhs - (int)r2.getWidth(), yCenter + (int)(r2.getHeight() / 2d) + yAdjust);
  }
 }

 public static void renderMachines(Graphics g, LocatedAlert alert, int xCenter, int yCenter, int num)

 {
  Color orig = g.getColor();
  Graphics2D g2 = (Graphics2D)g;
  Icon statusIcon = null;

  int paddedHeight = yCenter * 2 - QuaneVikLookAndFeel.scale(2);

  boolean triggered = alert.getTriggeredMachines().size() > 0;

  boolean draw = false;
  if (!alert.isActive())
  {
   draw = false;
  } else if (triggered)
  {
   draw = true;
   // The antialiasing hint and gradient paint are set on the caller's Graphics and stay set after
   // this method returns.
   g2.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);

   GradientPaint gp = new GradientPaint(xCenter - stdWidth / 2, 0, bg,
                                        xCenter + stdWidth / 2, paddedHeight, bgok);
   g2.setPaint(gp);
   statusIcon = ImageLoader.getImageIcon("images/svg/technology/screen.svg,16");
  } else
  {
   draw = true;
   statusIcon = ImageLoader.getImageIcon("images/svg/technology/screen.svg,16");
  }

  if (draw)
  {
   String numstr = "" + num;
   int lhs = xCenter - stdWidth / 2 + 3;
   if (numstr.length() < 5)
   {
    if (statusIcon != null)
    {
     statusIcon.paintIcon(null, g, lhs, yCenter - statusIcon.getIconHeight() / 2);
    }
   }

   Font font = AccessStyle.MACHINE_TABLE_FONT;
   g.setFont(font);
   lhs += 18;
   int rhs = xCenter + stdWidth / 2 - 3;

   Rectangle2D r2 = font.getStringBounds(numstr, 0, numstr.length(), g2.getFontRenderContext());
   g.setColor(orig);
   int yAdjust = -2;

   g.drawString(numstr, rhs - (int)r2.getWidth(), yCenter + (int)(r2.getHeight() / 2d) + yAdjust);
  }

 }

 public void setAlert(LocatedAlert alert)
 {
  this.alert = alert;
 }

 @Override
 public void paintIcon(Component c, Graphics g, int x, int y)
 {
  // Without an alert nothing is painted, though the reported size stays the same.
  if (alert == null)
  {
   return;
  }

  // paintIcon receives the top-left corner, while the renderer expects the centre, so half of the
  // width and height is added.
  renderStatus(g, alert, x + width / 2, y + height / 2);
 }

 @Override
 public int getIconWidth()
 {
  return width;
 }

 @Override
 public int getIconHeight()
 {
  return height;
 }
}
