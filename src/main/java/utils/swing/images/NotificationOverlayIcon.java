/*
 * Paints a filled circle in a background color with short text centered inside it, such as a
 * notification count, on a square of fixed diameter. The text can be replaced through setText
 * between paints, and null text paints nothing. When OSMac.isOSXRetina() is true, the position,
 * diameter and font size are doubled before drawing, and the transform returned by
 * SwingUtil.prepareForRetina is put back afterwards.
 */
package utils.swing.images;

import java.awt.Color;
import java.awt.Component;
import java.awt.Font;
import java.awt.FontMetrics;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.geom.AffineTransform;
import java.awt.geom.Rectangle2D;

import javax.swing.Icon;

import utils.ostools.osx.OSMac;
import utils.swing.SwingUtil;
import utils.swing.customlaf.QuaneVikLookAndFeel;

/**
 * Simple icon that paints an overlay the count of notifications.
 */
public class NotificationOverlayIcon implements Icon {

    public static final Color NOTIFICATION_RED = new Color(188, 36, 16);
    private final int circleDiameter;
    /**
     * Not final so setText can change what the next paint shows.
     */
    private String text;
    private final Color bgColor;
    private final Color textColor;

    /**
     * Creates a new {@link NotificationOverlayIcon}.
     *
     * @param circleDiameter The diameter of the circle.
     */
    public NotificationOverlayIcon(final int circleDiameter,
            final String text,
            final Color bgColor,
            final Color textColor) {
        this.circleDiameter = circleDiameter;
        this.text = text;
        this.bgColor = bgColor;
        this.textColor = textColor;
    }

    /**
     * @param text text显示的notification数量.
     */
    public void setText(final String text) {
        this.text = text;
    }

    /**
     * paint icon.
     *
     * @param c component.
     * @param g graphic.
     * @param x x location.
     * @param y y location.
     * @see Icon
     */
    @Override
    public void paintIcon(final Component c, final Graphics g,
            final int x, final int y) {
        // With null text, neither the circle nor the text is drawn.
        if (this.text == null) {
            return;
        }

        int x1 = x, y1 = y;
        final Graphics2D g2d = (Graphics2D)g;
        // The multiplier for location, diameter and font size stays 1 unless isOSXRetina is true;
        // for example, x = 5 and diameter 16 become 10 and 32.
        int factor = 1;
        if (OSMac.isOSXRetina()) {
            factor = 2;
            x1 *= factor;
            y1 *= factor;
        }
        SwingUtil.setRenderingHints(g2d);
        final AffineTransform affineTransform = SwingUtil.prepareForRetina(g2d);
        try {
            g2d.setColor(this.bgColor);
            g2d.fillArc(x1, y1, factor * this.circleDiameter, factor * this.circleDiameter, 0, 360);

            g2d.setColor(this.textColor);
            float fontSize = QuaneVikLookAndFeel.scale(12f);
            // One character uses a scaled 12, two use 9, and three or more end at 7 because both
            // checks pass.
            if (this.text.length() > 1) {
                fontSize = QuaneVikLookAndFeel.scale(9f);
            }
            if (this.text.length() > 2) {
                fontSize = QuaneVikLookAndFeel.scale(7f);
            }

            g2d.setFont(g2d.getFont().deriveFont(factor * fontSize).deriveFont(Font.BOLD));
            final FontMetrics fm = g2d.getFontMetrics(g2d.getFont());
            final Rectangle2D rect = fm.getStringBounds(this.text, g2d);
            final int textHeight = (int)rect.getHeight();
            final int textWidth = (int)rect.getWidth();
            // Centers the string bounds in the circle: diameter 16, factor 1 and width 6 give x1 +
            // 5. The ascent shifts yy from the top of the box to the baseline.
            final int xx = x1 + (factor * this.circleDiameter - textWidth) / 2;
            final int yy = y1 + (factor * this.circleDiameter - textHeight) / 2 + fm.getAscent();

            g2d.drawString(this.text, xx, yy);
        } finally {
            // Runs in finally so the saved transform is restored even if drawing throws.
            g2d.setTransform(affineTransform);
        }
    }

    /**
     * @return icon width.
     * @see javax.swing.Icon#getIconWidth()
     */
    @Override
    public int getIconWidth() {

        // Reports the unscaled diameter, and getIconHeight returns the same value.
        return this.circleDiameter;
    }

    /**
     * @return icon height.
     * @see javax.swing.Icon#getIconHeight()
     */
    @Override
    public int getIconHeight() {
        return this.circleDiameter;
    }
}
