/*
 * Maps an alert's severity and triggered state to the flag icon and gradient colour used to draw
 * it.
 */
package com.syrorio.shelp.tech.alerts.alerts;

import com.syrorio.shelp.images.TechnicianIcons;
import com.syrorio.shelp.proxy.types.LocatedAlert;

import java.awt.Color;

import javax.swing.Icon;

import utils.swing.customlaf.SHStyle;
import utils.swing.images.ImageLoader;

public class AlertUIUtil {

    public static Icon getFlagIconFor(LocatedAlert.AlertSeverity severity, boolean triggered, boolean large) {
	// A triggered alert shown in large form gets one icon regardless of severity, so the switch
	// below only handles small triggered icons and reset icons.
	if (triggered && large) {
	    return ImageLoader.getImageIcon(TechnicianIcons.ALERT_NAME_TRIGGERED);
	}
        // INFO maps to blue, SEVERE to orange and CRITICAL to red. Any other severity falls to the
        // yellow default, and each case chooses between its triggered, large reset and small reset
        // icons.
        switch (severity) {
        case INFO:
            return triggered ? ImageLoader.getImageIcon(TechnicianIcons.ALERT_TRIGGERED_BLUE)
                    : large ? ImageLoader.getImageIcon(TechnicianIcons.ALERT_NAME_RESET_BLUE) : ImageLoader.getImageIcon(TechnicianIcons.ALERT_RESET_BLUE);
        case SEVERE:
            return triggered ? ImageLoader.getImageIcon(TechnicianIcons.ALERT_TRIGGERED_ORANGE)
                    : large ? ImageLoader.getImageIcon(TechnicianIcons.ALERT_NAME_RESET_ORANGE) : ImageLoader.getImageIcon(TechnicianIcons.ALERT_RESET_ORANGE);
        case CRITICAL:
            return triggered ? ImageLoader.getImageIcon(TechnicianIcons.ALERT_TRIGGERED_RED)
                    : large ? ImageLoader.getImageIcon(TechnicianIcons.ALERT_NAME_RESET_RED) : ImageLoader.getImageIcon(TechnicianIcons.ALERT_RESET_RED);
        default:
               return triggered ? ImageLoader.getImageIcon(TechnicianIcons.ALERT_TRIGGERED_YELLOW) 
        	       		: large ? ImageLoader.getImageIcon(TechnicianIcons.ALERT_NAME_RESET_YELLOW) : ImageLoader.getImageIcon(TechnicianIcons.ALERT_RESET_YELLOW);
        }
    }

    /**
     * Returns null whenever triggered is false. For example, CRITICAL with triggered true gives
     * WARNING_GRADIENT_COLOR_RED, and CRITICAL with false gives null.
     */
    public static Color getGradientColourFor(LocatedAlert.AlertSeverity severity, boolean triggered) {
        switch (severity) {
        case INFO:
            return triggered ? SHStyle.WARNING_GRADIENT_COLOR_BLUE : null;
        case SEVERE:
            return triggered ? SHStyle.WARNING_GRADIENT_COLOR_ORANGE : null;
        case CRITICAL:
            return triggered ? SHStyle.WARNING_GRADIENT_COLOR_RED : null;
         // TODO what reset colour for this?
        default: 
            return triggered ? SHStyle.WARNING_GRADIENT_COLOR_YELLOW : null;
        }
    }
}
