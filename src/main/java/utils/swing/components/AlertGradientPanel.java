package utils.swing.components;

import java.awt.Color;
import java.awt.GradientPaint;
import java.awt.Graphics;
import java.awt.Graphics2D;

import utils.swing.layout.GbPanel;

/**
 * A grid bag panel that paints a warning colour fading out to the right behind its contents.
 */
public class AlertGradientPanel extends GbPanel {

    private Color warningBackground;

    /**
     * A null colour paints no warning.
     */
    public void setWarningBackground(Color colour) {
        warningBackground = colour;
        repaint();
    }

    @Override
    protected void paintComponent(Graphics g) {
        super.paintComponent(g);
        paintWarning((Graphics2D) g, warningBackground, true, getWidth(), getHeight());
    }

    static void paintWarning(Graphics2D g, Color colour, boolean gradient, int w, int h) {
        if (colour == null) return;
        if (gradient) {
            Color clear = new Color(colour.getRed(), colour.getGreen(), colour.getBlue(), 0);
            g.setPaint(new GradientPaint(0, 0, colour, w, 0, clear));
        } else {
            g.setColor(colour);
        }
        g.fillRect(0, 0, w, h);
    }
}
