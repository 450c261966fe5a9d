/*
 * A three-state image switch (on, off, undefined) whose on image depends on the chosen style. It
 * has a scaled 26 by 14 preferred size and is painted centred in whatever space its layout gives
 * it.
 */
package com.syrorio.shelp.tech.utils;

import com.syrorio.shelp.images.TechnicianIcons;

import java.awt.Dimension;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.geom.AffineTransform;

import utils.swing.components.switches.image.Switch;
import utils.swing.customlaf.QuaneVikLookAndFeel;
import utils.swing.images.ImageLoader;

public class MonitoringSwitch extends Switch {

    public enum SwitchStyle {
        GREEN, BLUE
    }

    public MonitoringSwitch() {
        // Defaults to the green style, which uses the monitoring on image.
        this(SwitchStyle.GREEN);
    }

    public MonitoringSwitch(SwitchStyle switchStyle) {
        super(
                switchStyle == SwitchStyle.BLUE ?
                        ImageLoader.getImageIcon(TechnicianIcons.SWITCH_ON_BLUE) :
                        ImageLoader.getImageIcon(TechnicianIcons.MONITORING_ON),
                ImageLoader.getImageIcon(TechnicianIcons.MONITORING_OFF),
                ImageLoader.getImageIcon(TechnicianIcons.MONITORING_UNDEFINED)
        );

        setPreferredSize(new Dimension(QuaneVikLookAndFeel.scale(26), QuaneVikLookAndFeel.scale(14)));
    }

    @Override
    protected void paintIcon(Graphics g) {
        Graphics2D g2d = (Graphics2D) g;
        AffineTransform old = g2d.getTransform();
        try {
            //Align the preferred size onto the center
            int x = (getWidth() / 2) - (getPreferredSize().width / 2);
            int y = (getHeight() / 2) - (getPreferredSize().height / 2);
            g.translate(x, y - QuaneVikLookAndFeel.scale(6));

            super.paintIcon(g);
        } finally {
            ((Graphics2D) g).setTransform(old);
        }
    }

    /**
     * Inverts the current state through setSelected.
     */
    public void toggleWithoutFiring() {
        setSelected(!isSelected());
    }
}
