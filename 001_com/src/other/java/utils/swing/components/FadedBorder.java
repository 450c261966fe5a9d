/*
 * Border that draws 1-pixel lines at the top, the bottom or both, shaded with a cyclic horizontal
 * gradient from startColor at the edges to middleColor at half the width, with both colours chosen
 * by the dark-theme switch. It reports insets of 3 on every side and is not opaque.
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

public class FadedBorder implements Border{
    private final Color startColor = OEMSwitches.DARK_THEME ? SHStyle.PANEL_BACKGROUND_DARK
            : new Color(250,250,250);
    private final Color middleColor =OEMSwitches.DARK_THEME?
            new Color(50,50,50):new Color(180,180,180);
    private final boolean drawBottom;
    private final boolean drawTop;

    public FadedBorder(boolean drawTop, boolean drawBottom) {
        this.drawTop =drawTop;
        this.drawBottom =drawBottom;
    }

    public void paintBorder(Component c, Graphics g, int x, int y, int width,
                            int height) {

        Graphics2D g2d = (Graphics2D)g;
        Paint oldPaint = g2d.getPaint();
        try {


            // Because the gradient is cyclic it runs back the other way past the midpoint; for a
            // width of 200, startColor is at 0 and 200 and middleColor at 100.
            GradientPaint horizontalPaint = new GradientPaint(0, 0,
                startColor,width/2f, 0,
                middleColor, true);
            g2d.setPaint(horizontalPaint);
            // The top line is 1 pixel below y and the bottom line is 1 pixel above y+height.
            if (drawTop)
             g2d.drawLine(x,y+1,x+width,y+1);
            if(drawBottom)
            g2d.drawLine(x,(y+height)-1,x+width,(y+height)-1);

        } finally {
            // Restores the caller's paint even if drawing throws.
            g2d.setPaint(oldPaint);
        }






    }

    public Insets getBorderInsets(Component c) {
        return new ScaledInsets(3,3,3,3);
    }

    public boolean isBorderOpaque() {
        return false;
    }
}
