/*
 * A panel that paints one horizontal line at y=1 with a cyclic gradient from startColor at both
 * ends to middleColor at the centre, with colours chosen by the dark-theme switch. Its minimum,
 * preferred and maximum heights are all the scaled 3 pixels, while the widths come from the
 * superclass.
 */
package utils.swing.components;

import java.awt.Color;
import java.awt.Dimension;
import java.awt.GradientPaint;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.Paint;

import javax.swing.JPanel;

import utils.swing.customlaf.SHStyle;
import utils.swing.customlaf.QuaneVikLookAndFeel;
import utils.switches.oem.OEMSwitches;

public class FadedHorizontalLine extends JPanel {

    private final Color startColor = OEMSwitches.DARK_THEME ? SHStyle.PANEL_BACKGROUND_DARKER:
            new Color(250,250,250);
    private final Color middleColor =OEMSwitches.DARK_THEME?new Color(150,150,150):new Color(180,180,180);


    /**
     * All three size getters pin the same height, so any layout gives the line the same thin
     * strip.
     */
    public Dimension getMaximumSize(){
        Dimension dim = super.getMaximumSize();
        dim.height = QuaneVikLookAndFeel.scale(3);
        return dim;
    }
    public Dimension getMinimumSize(){
        Dimension dim = super.getMinimumSize();
        dim.height = QuaneVikLookAndFeel.scale(3);

        return dim;
    }
    public Dimension getPreferredSize(){
        Dimension dim = super.getPreferredSize();
        dim.height = QuaneVikLookAndFeel.scale(3);

        return dim;
    }

    public void paintComponent(Graphics g) {

        Graphics2D g2d = (Graphics2D) g;
        Paint oldPaint = g2d.getPaint();
        try {


            // Example: for a width of 300, startColor is at x=0 and x=300 and middleColor at
            // x=150.
            GradientPaint gp= new GradientPaint(0, 0,
                startColor,getWidth()/2f, 0,
                middleColor, true);
            g2d.setPaint(gp);
           g2d.drawLine(0,1,getWidth(),1);

        } finally {
            g2d.setPaint(oldPaint);
        }
    }
}
