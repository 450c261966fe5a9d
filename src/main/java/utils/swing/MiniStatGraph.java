package utils.swing;

import java.awt.Color;
import java.awt.Graphics;

/**
 * Paints a small history graph of values from 0 to max as bars, the newest value at the right.
 * Colours are {fill, line} pairs.
 */
public class MiniStatGraph {

    public static final Color[] GREEN = {new Color(0x9f, 0xd8, 0x7c), new Color(0x4c, 0xa3, 0x2b)};
    public static final Color[] BLUE = {new Color(0x8c, 0xbd, 0xf0), new Color(0x2f, 0x7e, 0xd8)};
    public static final Color[] YELLOW = {new Color(0xf5, 0xd7, 0x6e), new Color(0xe0, 0xa8, 0x00)};

    protected final Color background;
    protected final Color[] colours;
    protected final double max;

    public MiniStatGraph(Color background, Color[] colours, double max) {
        this.background = background;
        this.colours = colours;
        this.max = max;
    }

    /**
     * Paints data into the rectangle, with the graph's background first if asked.
     */
    public void paint(Graphics g, double[] data, int x, int y, int w, int h, boolean paintBackground) {
        if (paintBackground && background != null) {
            g.setColor(background);
            g.fillRect(x, y, w, h);
        }
        if (data == null || data.length == 0 || w <= 0 || h <= 0) return;
        paintData(g, data, x, y, w, h);
    }

    protected void paintData(Graphics g, double[] data, int x, int y, int w, int h) {
        int n = Math.min(data.length, w);
        for (int i = 0; i < n; i++) {
            double v = data[data.length - n + i];
            int x0 = x + (int) ((long) i * w / n), x1 = x + (int) ((long) (i + 1) * w / n);
            int bh = valueHeight(v, h);
            if (bh <= 0) continue;
            g.setColor(colours[0]);
            g.fillRect(x0, y + h - bh, Math.max(1, x1 - x0), bh);
            g.setColor(colours[colours.length - 1]);
            g.drawLine(x0, y + h - bh, Math.max(x0, x1 - 1), y + h - bh);
        }
    }

    protected int valueHeight(double v, int h) {
        if (max <= 0 || Double.isNaN(v)) return 0;
        return (int) Math.round(Math.max(0, Math.min(1, v / max)) * h);
    }
}
