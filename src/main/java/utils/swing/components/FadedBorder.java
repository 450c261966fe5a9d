/*
 * Paints a border of up to two horizontal lines, top and bottom, each shaded by a cyclic gradient
 * running from near-white at the left to mid grey at half the width and back to near-white at the
 * right edge.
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

/**
 * A border drawing optional top and bottom lines that fade from a light colour at the edges
 * to a darker colour in the middle.
 *
 */
public class FadedBorder implements Border {
    
    private Color startColor = new Color(250, 250, 250);
    private Color middleColor = new Color(180, 180, 180);
    private boolean drawBottom = true;
    private boolean drawTop = true;
    
    public FadedBorder( boolean drawTop, boolean drawBottom ){
        this.drawTop = drawTop;
        this.drawBottom = drawBottom;
    }
    
    public void paintBorder(Component c, Graphics g, int x, int y, int width, int height) {      
        
        Graphics2D g2d = (Graphics2D)g;
        Paint oldPaint = g2d.getPaint();
        
        try {
            // The cyclic gradient is measured from the graphics origin, not from x, and repeats
            // every width/2 in reverse.
            GradientPaint horizontalPaint = new GradientPaint(0, 0, startColor, width/2, 0, middleColor, true);
            g2d.setPaint(horizontalPaint);
            if( drawTop )
                g2d.drawLine(x, y+1, x+width, y+1);
            
            if (drawBottom)
                g2d.drawLine(x, y+height-1, x+width, y+height-1);
            
            GradientPaint verticalPaint = new GradientPaint(0, 0, startColor, 0, height/2, middleColor, true);
        } finally {
            g2d.setPaint(oldPaint);
        }
    }

    /**
     * Three pixels on every side, whichever lines are drawn.
     */
    public Insets getBorderInsets(Component c) {
        return new Insets (3, 3, 3, 3);
    }

    /**
     * Non-opaque, so whatever lies beneath must paint the background.
     */
    public boolean isBorderOpaque() {
        return false;
    }

}
