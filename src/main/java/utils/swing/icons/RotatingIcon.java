package utils.swing.icons;

import java.awt.Component;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.geom.AffineTransform;

import javax.swing.Icon;

import utils.swing.components.animated.AbstractAnimatedIcon;

/**
 * Icon that rotates the icon in side it continuously. It avoids clipping by
 * calculating the maximum rotatable size possible for this icon. This means
 * that if you have a long thin icon, it will not be as thick as if it was a
 * square.
 * 
 */
public class RotatingIcon extends AbstractAnimatedIcon {

    /**
     * The icon whose size will be calculated. Must not be <code>null</code>.
     */
    private final Icon parentIcon;

    private double angle = 0;

    private int width;

    private int xOffset;

    private int yOffset;

    public RotatingIcon(Icon parentIcon) {
        this.parentIcon = parentIcon;
        // The side is the diagonal, so any rotation fits inside. For example, 30x40 gives 50, with
        // offsets 10 and 5.
        width = (int)(Math.sqrt(Math.pow(parentIcon.getIconWidth(), 2) + Math.pow(parentIcon.getIconHeight(), 2)));
        xOffset = (width - parentIcon.getIconWidth())/2;
        yOffset = (width - parentIcon.getIconHeight())/2;
    }

    protected void paintFrame(Component c, Graphics g, int x, int y) {
        Graphics2D g2d = (Graphics2D)g;
        int paintX = x+xOffset;
        int paintY = y+yOffset;
        // The rotation centre is the parent icon's centre, which integer division may place up to
        // a pixel off the square's centre.
        int centreX = paintX + parentIcon.getIconWidth()/2;
        int centreY = paintY + parentIcon.getIconHeight()/2;
        // Each paint turns by π/100, so a full turn takes 200 paints and the speed follows the
        // paint rate.
        angle = angle + Math.PI/100;
        AffineTransform t = g2d.getTransform();
        g2d.rotate(angle, centreX, centreY);
        try {
            parentIcon.paintIcon(c, g2d, paintX, paintY);
        } finally {
            // The transform is restored even on failure, so later painting is not rotated.
            g2d.setTransform(t);
        }
    }

    public int getIconWidth() {
        return width;
    }

    public int getIconHeight() {
        return width;
    }
}
