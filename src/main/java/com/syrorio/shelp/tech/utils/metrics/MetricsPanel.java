/*
 * Base for the metrics panels. It holds the shared grid panel, the insets for its first column and
 * a one-decimal number format, and it turns a 0..1 severity into a background colour.
 */
package com.syrorio.shelp.tech.utils.metrics;

import java.awt.Color;
import java.text.DecimalFormat;

import utils.swing.customlaf.SHStyle;
import utils.swing.customlaf.ScaledInsets;
import utils.swing.layout.GbPanel;

public abstract class MetricsPanel {

    protected ScaledInsets tableInsets = new ScaledInsets(0, 0, 0, 0);
    protected GbPanel rootComponent = new GbPanel();
    protected final DecimalFormat df = new DecimalFormat("0.0");

    protected static Color getColorForSeverity(double val) {
        // The red channel of the panel colour is used as the start value for all three channels.
        // At severity 1, red reaches 255 while green and blue drop by 60. At severity 0, all three
        // equal the start value.
        int start = SHStyle.PANEL_BACKGROUND_DARKER.getRed();
        int r = start + (int) ((255 - start) * val);
        int g = start - (int) (60 * val);
        int b = start - (int) (60 * val);
        return new Color(boundRGB(r), boundRGB(g), boundRGB(b));
    }

    /**
     * Clamps a channel to 0..255 so the Color constructor accepts it.
     */
    protected static int boundRGB(int col) {
        col = Math.max(0, col);
        col = Math.min(col, 255);
        return col;
    }

    public GbPanel getRootComponent() {
        return rootComponent;
    }
}
