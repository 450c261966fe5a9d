/*
 * Panel drawn as a single horizontal line one pixel below its top edge, faded like FadedBorder
 * from light ends to a darker middle, with its height fixed to three scaled pixels.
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

public class FadedHorizontalLine extends JPanel
{
    private Color startColor = !OEMSwitches.DARK_THEME ? new Color (250, 250, 250) : SHStyle.PANEL_BACKGROUND_DARKER;
    private Color middleColor = !OEMSwitches.DARK_THEME ? new Color (180, 180, 180) : new Color (150, 150, 150);
    @Override
    public Dimension getMaximumSize()
    {
        // Minimum, preferred and maximum sizes all force the height to scale(3) while keeping the
        // width the superclass reports. Layouts can stretch the line across but never make it
        // taller.
        Dimension dim = super.getMaximumSize();
        dim.height = QuaneVikLookAndFeel.scale(3);
        return dim;
    }

    @Override
    public Dimension getMinimumSize()
    {
        Dimension dim = super.getMinimumSize();
        dim.height = QuaneVikLookAndFeel.scale(3);
        return dim;
    }

    @Override
    public Dimension getPreferredSize()
    {
        Dimension dim = super.getPreferredSize();
        dim.height = QuaneVikLookAndFeel.scale(3);
        return dim;
    }

    @Override
    public void paintComponent(Graphics g)
    {
        // super.paintComponent is not called, so the panel background is not filled and only the
        // line is drawn.
        Graphics2D g2d = (Graphics2D) g;
        Paint oldPaint = g2d.getPaint();
        try
        {
            GradientPaint gp = new GradientPaint(0, 0, startColor, getWidth() / 2, 0, middleColor, true);
            g2d.setPaint(gp);
            g2d.drawLine(0, 1, getWidth(), 1);
        }
        finally
        {
            g2d.setPaint(oldPaint);
        }
    }
}
