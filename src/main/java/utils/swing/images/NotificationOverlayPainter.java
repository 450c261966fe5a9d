package utils.swing.images;

import java.awt.Color;
import java.awt.Font;
import java.awt.FontMetrics;
import java.awt.Graphics2D;
import java.awt.geom.Rectangle2D;

import utils.swing.customlaf.QuaneVikLookAndFeel;

/**
 * This class allows to add "notification circles", similar to the red notification
 * circles that can be found on smartphone app icons, in order to draw the user's 
 * attention to e.g. unacknowledged messages.
 */
public class NotificationOverlayPainter {

    // the default notification color
    public static final Color NOTIFICATION_RED = new Color(0xbc, 0x24, 0x10);

    /**
     * 
     * @param g2d
     * @param x - the left edge of the circle
     * @param y - the top edge of the circle
     * @param circleDiameter - the circle diameter in pixels
     * @param text - the text drawn centred in the circle; longer texts use a smaller font
     * @param bgColor - the background color (the "red" color of the circle)
     * @param textColor - the foreground color (the color of the text)
     */
    public static void paint(Graphics2D g2d, int x, int y, int circleDiameter, String text,
            Color bgColor, Color textColor) {

        // The caller supplies circleDiameter, and the circle is drawn at x, y. The text must not
        // be null, because text.length() is called.
        g2d.setColor(bgColor);
        g2d.fillArc(x, y, circleDiameter, circleDiameter, 0, 360);

        g2d.setColor(textColor);
        // One character gets size 12, two get 10, and three or more get 8, before scaling. The
        // checks run in this order, so the last one that matches wins. An empty text keeps size
        // 12.
        float fontSize = QuaneVikLookAndFeel.scale(12.0F);
        if (text.length()>1) {
            fontSize = QuaneVikLookAndFeel.scale(10.0F);
        }   
        if (text.length()>2) {
            fontSize = QuaneVikLookAndFeel.scale(8.0F);
        }
        g2d.setFont(g2d.getFont().deriveFont(fontSize) //
            .deriveFont(Font.BOLD));
        FontMetrics fm = g2d.getFontMetrics(g2d.getFont());

        Rectangle2D rect = fm.getStringBounds(text, g2d);
        int textHeight = (int) rect.getHeight();
        int textWidth = (int) rect.getWidth();

        // Integer division drops an odd leftover pixel. For example, diameter 20 and text width 8
        // give xx = x + 6.
        int xx = x + (circleDiameter - textWidth) / 2;
        // drawString expects the baseline, so the ascent is added to the top of the centred text
        // box. For example, diameter 20, height 14 and ascent 11 give yy = y + 3 + 11.
        int yy = y + (circleDiameter - textHeight) / 2 + fm.getAscent();

        g2d.drawString(text, xx, yy);
    }

}
