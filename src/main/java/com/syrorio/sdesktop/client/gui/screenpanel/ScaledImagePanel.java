package com.syrorio.sdesktop.client.gui.screenpanel;

import java.awt.Graphics2D;
import java.awt.image.BufferedImage;

import javax.swing.JScrollPane;

/**
 * A JPanel this is capable of scaling images to a specified scale.
 */
public class ScaledImagePanel extends FasterScaledImagePanel {

    public ScaledImagePanel(BufferedImage image, JScrollPane pane) {
        super(image, pane);
    }

    @Override
    protected boolean clearOnPaint() {
        // The panel is cleared before every paint.
        return true;
    }

    @Override
    protected void drawScreens(Graphics2D g2d, BufferedImage imageToDraw) {
        // Renders over the full width and height of the image being drawn.
        renderToImage(g2d, true, imageToDraw.getWidth(), imageToDraw.getHeight());
    }
}
