/*
 * Draws a 1-pixel rectangle outline in the theme's border colour; drawRect covers width+1 by
 * height+1 pixels, and the stroke and colour stay set on g afterwards.
 */
package utils.swing.color.colorpicker;

import java.awt.BasicStroke;
import java.awt.Graphics2D;
import java.awt.Rectangle;

import utils.swing.customlaf.SHStyle;

public class PlafPaintUtils {
    public static void drawBevel(Graphics2D g, Rectangle r) {

        g.setStroke(new BasicStroke(1f));
        g.setColor(SHStyle.BORDER_COLOR);
        g.drawRect(r.x,r.y,r.width,r.height);

    }
}
