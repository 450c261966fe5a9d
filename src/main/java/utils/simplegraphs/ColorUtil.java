package utils.simplegraphs;

import java.awt.Color;
import java.util.HashMap;

/**
 * Chart colours: fixed ones for the session kinds, and a palette handing out one colour per key.
 */
public class ColorUtil {

    public static final Color ACCESS_COLOR = new Color(70, 130, 200);
    public static final Color SUPPORT_COLOR = new Color(240, 150, 40);
    public static final Color DEMO_COLOR = new Color(100, 180, 90);

    private static final Color[] PALETTE = {
        ACCESS_COLOR, SUPPORT_COLOR, DEMO_COLOR,
        new Color(200, 70, 70), new Color(140, 100, 190), new Color(90, 190, 190),
        new Color(220, 200, 60), new Color(160, 110, 80), new Color(230, 120, 180), new Color(120, 120, 120)
    };

    private final HashMap<String, Color> used = new HashMap<>();

    /**
     * The same key always gets the same colour; new keys take the palette in order, starting over
     * after the last.
     */
    public Color nextColor(String key) {
        Color c = used.get(key);
        if (c == null) {
            c = PALETTE[used.size() % PALETTE.length];
            used.put(key, c);
        }
        return c;
    }

    /**
     * The grey of the same brightness.
     */
    public static Color toGray(Color c) {
        int l = (int) (c.getRed() * 0.3 + c.getGreen() * 0.59 + c.getBlue() * 0.11);
        return new Color(l, l, l, c.getAlpha());
    }
}
