package utils.swing.components.animated.arrow;

import java.awt.Component;
import java.awt.Graphics;
import java.awt.Graphics2D;

import utils.swing.components.animated.AbstractAnimatedIcon;
import utils.swing.customlaf.QuaneVikLookAndFeel;

/**
 * A small "busy" icon: two arrows turning round each other.
 */
public class ArrowAnimatedIcon extends AbstractAnimatedIcon {

    public static final ArrowAnimatedIcon INSTANCE = new ArrowAnimatedIcon();

    private static final int SIZE = QuaneVikLookAndFeel.scale(16);
    private final ArrowDrawer drawer = new ArrowDrawer(true);

    @Override
    protected void paintFrame(Component c, Graphics g, int x, int y) {
        Graphics2D g2 = (Graphics2D) g.create();
        try {
            drawer.paintForeground(g2, x, y, SIZE, SIZE);
        } finally {
            g2.dispose();
        }
    }

    @Override
    public int getIconWidth() {
        return SIZE;
    }

    @Override
    public int getIconHeight() {
        return SIZE;
    }
}
