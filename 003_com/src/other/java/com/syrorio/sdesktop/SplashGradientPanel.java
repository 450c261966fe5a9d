/*
 * Shows one icon in a panel whose whole background is a vertical gradient. The gradient runs from
 * white to light grey, or between two theme panel colours when the dark theme switch is on.
 */
package com.syrorio.sdesktop;

import java.awt.Color;
import java.awt.GradientPaint;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.GridLayout;

import javax.swing.Icon;
import javax.swing.JLabel;
import javax.swing.JPanel;

import utils.swing.customlaf.SHStyle;
import utils.switches.oem.OEMSwitches;

public class SplashGradientPanel extends JPanel
{
    public SplashGradientPanel(Icon image)
    {
        // A 1x1 grid stretches the single label over the whole panel, so the icon sits on top of
        // the painted gradient.
        super(new GridLayout(1,1));
        setOpaque(true);
        add(new JLabel(image));
    }
    
    public void paintComponent(Graphics g)
    {
        Graphics2D g2d = (Graphics2D) g;
        
        Color startColor = Color.white;
        Color endColor = new Color(240,240,240);
        if (OEMSwitches.DARK_THEME)
        {
            startColor = SHStyle.PANEL_BACKGROUND_LIGHT;
            endColor = SHStyle.PANEL_BACKGROUND_DARK;
        }
        
        // Both points have x = 0, so colour changes only with height: startColor at the top edge
        // and endColor at the bottom.
        GradientPaint gp = new GradientPaint(0,0,startColor, 0, 
                getHeight(), endColor);

        g2d.setPaint(gp);
        g2d.fillRect(0,0,getWidth(),getHeight());
    }
}
