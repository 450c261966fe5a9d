/*
 * Border that draws a one-pixel line near its top edge, its bottom edge or both, fading from a
 * light end colour to a darker middle colour and back. It keeps fixed insets of 3, and its colours
 * depend on OEMSwitches.DARK_THEME.
 */
package utils.swing.components;

import java.awt.Color;
import java.awt.Component;
import java.awt.GradientPaint;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.Insets;
import java.awt.Paint;

import javax.swing.border.Border;

import utils.swing.customlaf.SHStyle;
import utils.swing.customlaf.ScaledInsets;
import utils.switches.oem.OEMSwitches;

public class FadedBorder implements Border
{
    private Color startColor = !OEMSwitches.DARK_THEME ? new Color (250, 250, 250) : SHStyle.PANEL_BACKGROUND_DARK;
    private Color middleColor = !OEMSwitches.DARK_THEME ? new Color (180, 180, 180) : new Color (50, 50, 50);
    private boolean drawBottom = true;
    private boolean drawTop = true;
    public FadedBorder (boolean drawTop, boolean drawBottom)
    {
        this.drawTop = drawTop;
        this.drawBottom = drawBottom;
    }
    public void paintBorder (Component c, Graphics g, int x, int y, int width, int height)
    {
        Graphics2D g2d = (Graphics2D) g;
        Paint oldPaint = g2d.getPaint ();
        try
        {
            // The cyclic gradient runs from startColor at x 0 to middleColor at width/2 and then
            // repeats mirrored. A 200-wide border is therefore lightest at 0 and 200 and darkest
            // at 100. The gradient is anchored at 0, not at x.
            GradientPaint horizontalPaint = new GradientPaint(0, 0, startColor, width / 2, 0, middleColor, true);
            g2d.setPaint(horizontalPaint);
            if (drawTop)
            {
                g2d.drawLine (x, y + 1, x + width, y + 1);
            }
            if (drawBottom)
            {
                g2d.drawLine (x, y + height - 1, x + width, y + height - 1);
            }
            new GradientPaint(0, 0, startColor, 0, height / 2, middleColor, true);
        }
        finally
        {
            // Restoring the paint in finally keeps the gradient from leaking into later painting
            // with the same Graphics.
            g2d.setPaint (oldPaint);
        }
    }

    public Insets getBorderInsets (Component c)
    {
        // Insets stay 3 on each side even when a line is switched off.
        return new ScaledInsets (3, 3, 3, 3);
    }

    /**
     * Only thin lines are drawn, so the area behind the border stays visible.
     */
    public boolean isBorderOpaque ()
    {
        return false;
    }
}
