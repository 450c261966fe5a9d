/*
 * Fades linearly from a start colour to an end colour, alpha included, over a fixed number of
 * steps, optionally returning to the start. Each nextColor call returns the colour for the current
 * step and then moves the step counter, which is the only state that changes between calls.
 */
package utils.swing.images;

import java.awt.Color;

/**
 * Provides for fading between one color and another in steps and back again.
 *
 */
public class ColorFader {

    private final Color startColor;
    private final Color endColor;
    private final boolean andBack;
    private final int steps;
    private int step = 0;
    private boolean goingBack = false;

    public ColorFader(Color startColor, Color endColor, int steps, boolean andBack) {
        this.startColor = startColor;
        this.endColor = endColor;
        this.andBack = andBack;
        this.steps = steps;
    }

    public boolean isFinished() {
        // A fade with andBack never finishes. A one-way fade reports finished once step reaches
        // steps, before the end colour itself has been returned.
        return !andBack && step >= steps;
    }

    public boolean atStart() {
        return step == 0;
    }

    public Color nextColor() {
        int r = startColor.getRed();
        int g = startColor.getGreen();
        int b = startColor.getBlue();

        int alpha = startColor.getAlpha();

        int endR = endColor.getRed();
        int endG = endColor.getGreen();
        int endB = endColor.getBlue();
        int endAlpha = endColor.getAlpha();

        // For example, with 20 steps, step 5 gives 0.25 and step 20 gives 1, which is the end
        // colour.
        double factor = (double) step / steps;


        Color nextColor = new Color(
                (int) (r + (endR - r) * factor),
                (int) (g + (endG - g) * factor),
                (int) (b + (endB - b) * factor),
                (int) (alpha + (endAlpha - alpha) * factor));


        // Advance the step, turning back at the end when fading back
        if (step == steps) {
            // A one-way fade stays at the last step, so later calls keep returning the end colour.
            if (andBack && !goingBack) {
                goingBack = true;
                step--;
            }
        } else if (step == 0) {
            // On the way back, reaching the start flips direction again, so each end colour is
            // returned once per turn.
            if (goingBack) {
                goingBack = false;
            }
            step++;
        } else if (goingBack) {
            step--;
        } else {
            step++;
        }

        return nextColor;
    }

    public static void main(String[] args) {
        ColorFader fader = new ColorFader(Color.WHITE, Color.RED, 20, true);
        for (int i = 0; i < 50; i++) {
            System.out.println(i + ") " + fader.nextColor());
        }

    }
}
