package utils.simplegraphs;

import java.awt.Color;
import java.awt.FontMetrics;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.RenderingHints;
import java.util.ArrayList;

import javax.swing.JPanel;

/**
 * A pie of the latest values of several TimeValueModels, one slice each, in the order added.
 */
public class SimplePieChart extends JPanel {

    private final ArrayList<TimeValueModel> metrics = new ArrayList<>();
    private final ArrayList<Color> fills = new ArrayList<>();
    private final ArrayList<Color> borders = new ArrayList<>();
    private boolean borderPie = true;
    private String noData = "";
    private boolean grayScale = false;

    public void addMetric(TimeValueModel metric, Color fill, Color border) {
        metrics.add(metric);
        fills.add(fill);
        borders.add(border);
    }

    /**
     * Whether each slice is outlined in its border colour.
     */
    public void setBorderPie(boolean borderPie) {
        this.borderPie = borderPie;
    }

    public void setNoDataString(String noData) {
        this.noData = noData;
        repaint();
    }

    public void setGrayScale(boolean grayScale) {
        this.grayScale = grayScale;
        repaint();
    }

    private Color shade(Color c) {
        return grayScale ? ColorUtil.toGray(c) : c;
    }

    @Override
    protected void paintComponent(Graphics graphics) {
        super.paintComponent(graphics);
        Graphics2D g = (Graphics2D) graphics;
        g.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
        double total = 0;
        for (TimeValueModel m : metrics)
            if (m.getSize() > 0)
                total += Math.max(0, m.getLastValue());
        if (!(total > 0)) {
            FontMetrics fm = g.getFontMetrics();
            g.setColor(Color.GRAY);
            g.drawString(noData, (getWidth() - fm.stringWidth(noData)) / 2, (getHeight() + fm.getAscent()) / 2);
            return;
        }
        int d = Math.min(getWidth(), getHeight()) - 8;
        int x = (getWidth() - d) / 2, y = (getHeight() - d) / 2;
        double start = 90;
        for (int i = 0; i < metrics.size(); i++) {
            TimeValueModel m = metrics.get(i);
            if (m.getSize() == 0)
                continue;
            int arc = (int) Math.round(Math.max(0, m.getLastValue()) / total * 360);
            g.setColor(shade(fills.get(i)));
            g.fillArc(x, y, d, d, (int) start, arc);
            if (borderPie) {
                g.setColor(shade(borders.get(i)));
                g.drawArc(x, y, d, d, (int) start, arc);
            }
            start += arc;
        }
    }
}
