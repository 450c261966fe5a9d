package utils.swing;

import java.awt.Color;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.Polygon;
import java.awt.RenderingHints;

/**
 * A MiniStatGraph drawn as a line over a filled area, the points spread across the whole width.
 */
public class MiniLineStatGraph extends MiniStatGraph {

    public MiniLineStatGraph(Color background, Color[] colours, double max) {
        super(background, colours, max);
    }

    @Override
    protected void paintData(Graphics g, double[] data, int x, int y, int w, int h) {
        int n = data.length;
        Polygon line = new Polygon();
        for (int i = 0; i < n; i++)
            line.addPoint(n == 1 ? x + w / 2 : x + (int) ((long) i * (w - 1) / (n - 1)), y + h - valueHeight(data[i], h));
        Polygon area = new Polygon(line.xpoints, line.ypoints, line.npoints);
        area.addPoint(line.xpoints[n - 1], y + h);
        area.addPoint(line.xpoints[0], y + h);
        Graphics2D g2 = (Graphics2D) g.create();
        g2.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
        g2.setColor(colours[0]);
        g2.fillPolygon(area);
        g2.setColor(colours[colours.length - 1]);
        g2.drawPolyline(line.xpoints, line.ypoints, line.npoints);
        g2.dispose();
    }
}
