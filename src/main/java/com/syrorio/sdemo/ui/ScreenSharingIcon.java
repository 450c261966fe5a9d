/*
 * Paints a square animated recording indicator: a filled centre dot, grey while idle and red while
 * sharing. While sharing, each painted frame also draws a ring that grows outward and fades.
 * setSharing switches the mode, and the step counter carries ring size and colour from one frame
 * to the next.
 */
package com.syrorio.sdemo.ui;

import java.awt.Color;
import java.awt.Component;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.geom.Arc2D;

import utils.swing.SwingUtil;
import utils.swing.components.animated.AbstractAnimatedIcon;
import utils.swing.customlaf.SHStyle;

public class ScreenSharingIcon extends AbstractAnimatedIcon{

    private static final Color RECORDING_COLOUR = SHStyle.WARNING_GRADIENT_COLOR_RED;
    private static final Color RECORDING_OFF_COLOUR = SHStyle.PANEL_BACKGROUND_DARKERER;


    private final int size;
    /**
     * Ten translucent copies of the recording colour, with alpha 255-(i*255/10): index 0 is 255,
     * index 1 is 230 and index 9 is 26.
     */
    private final Color[] cachedColors;
    private int step = 0;
    /**
     * Step is reset when it reaches 49, so while sharing the painted steps run from 1 to 49 before
     * starting over.
     */
    private static int MAX_STEPS = 50;
    private boolean isScreenSharing;
    private Arc2D.Float arc = new Arc2D.Float();

    public ScreenSharingIcon(int size) {
        this.size = size;

        int red = RECORDING_COLOUR.getRed();
        int green = RECORDING_COLOUR.getGreen();
        int blue = RECORDING_COLOUR.getBlue();

        cachedColors = new Color[10];

        for (int i=0 ; i<cachedColors.length ; i++) {
            cachedColors[i] = new Color(red, green, blue, 255-(i*255/cachedColors.length));
        }
        arc.start = 0;
        arc.extent = 360;
        arc.setArcType(Arc2D.OPEN);
    }

    public void setSharing(boolean isScreenSharing) {
        this.isScreenSharing = isScreenSharing;
    }

    @Override
    protected void paintFrame(Component c, Graphics g, int x, int y) {

        Graphics2D g2d = (Graphics2D) g;
        SwingUtil.setRenderingHints(g2d);

        // size/6 is integer division before the float conversion, so sizes 24 and 25 both give a
        // dot radius of 4.
        float circleRadius = size/6;

        int centreX = size/2+x;
        int centreY = size/2+y;

        if (isScreenSharing) {
            g2d.setColor(RECORDING_COLOUR);
        } else {
            g2d.setColor(RECORDING_OFF_COLOUR);
        }

        arc.x = centreX-circleRadius;
        arc.y = centreY-circleRadius;
        arc.width = circleRadius*2f-1f;
        arc.height = circleRadius*2f-1f;
        g2d.fill(arc);

        if (isScreenSharing) {
            step++;

            // The ring grows linearly from the centre towards the edge: with size 24 and step 25,
            // the radius is 25/50*(12-1) = 5.5.
            circleRadius = (float)step/(float)MAX_STEPS*(size/2-1);

            g2d.setColor(getRingColor(step, MAX_STEPS));

            arc.x = centreX-circleRadius;
            arc.y = centreY-circleRadius;
            arc.width = circleRadius*2f-1f;
            arc.height = circleRadius*2f-1f;
            g2d.draw(arc);

            // Resetting at 49 keeps getRingColor's index at most 9 (step 49 gives 10*0.98 = 9.8,
            // truncated to 9); a step of 50 would index past the ten-entry array.
            if (step == MAX_STEPS-1) {
                step = 0;
            }
        }
    }

    /**
     * The step's share of maxStep is scaled to the array length and truncated, so the ring fades
     * as it widens.
     */
    private Color getRingColor(int step, int maxStep) {
        int index = (int)(cachedColors.length*((double)step/(double)maxStep));
        return cachedColors[index];
    }

    @Override
    public int getIconWidth() {
        return size;
    }

    @Override
    public int getIconHeight() {
        return size;
    }

}
