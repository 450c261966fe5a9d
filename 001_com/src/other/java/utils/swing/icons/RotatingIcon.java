/*
 * Wraps an icon and paints it turned a little further on each frame, inside a square big enough to
 * hold it at any angle. The constructor fixes the square's side as the wrapped icon's diagonal and
 * the offsets that centre the icon in it; paintFrame advances the angle, rotates about the icon's
 * centre and restores the graphics transform afterwards.
 */
package utils.swing.icons;

import java.awt.Component;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.geom.AffineTransform;

import javax.swing.Icon;

import utils.swing.components.animated.AbstractAnimatedIcon;

public class RotatingIcon extends AbstractAnimatedIcon {

    private final Icon parentIcon;
    private final int width;
    private final int xOffset;
    private final int yOffset;
    private double angle = 0;

    /**
     * Creates a rotating icon of the given icon.
     *
     * @param parentIcon
     */
    public RotatingIcon(Icon parentIcon) {
        super();
        this.parentIcon = parentIcon;
        // For a 30x40 icon the diagonal is sqrt(900 + 1600) = 50, giving offsets of 10 and 5.
        this.width = (int) Math.sqrt(Math.pow(parentIcon.getIconWidth(), 2) + Math.pow(parentIcon.getIconHeight(), 2));
        this.xOffset = (width - parentIcon.getIconWidth()) / 2;
        this.yOffset = (width - parentIcon.getIconHeight()) / 2;
    }

    @Override
    protected void paintFrame(Component c, Graphics g, int x, int y) {
        Graphics2D g2d = (Graphics2D) g;
        final int paintX = x + xOffset;
        final int paintY = y + yOffset;
        final int centreX = paintX + parentIcon.getIconWidth() / 2;
        final int centreY  = paintY + parentIcon.getIconHeight() / 2;
        // One step per painted frame, so 200 frames make a full turn.
        angle += Math.PI / 100;
        AffineTransform t = g2d.getTransform();
        g2d.rotate(angle, centreX, centreY);
        try {
            parentIcon.paintIcon(c, g2d, paintX, paintY);
        } finally {
            // Restoring the saved transform keeps later painting on this Graphics unrotated, even
            // if the wrapped icon throws.
            g2d.setTransform(t);
        }
    }

    @Override
    public int getIconWidth() {
        return width;
    }

    @Override
    public int getIconHeight() {
        return width;
    }

}
