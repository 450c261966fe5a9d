package utils.simplegraphs;

import java.awt.Color;
import java.awt.FontMetrics;
import java.awt.Graphics;

import javax.swing.JPanel;

/**
 * One thin bar per data point of a TimeValueModel, oldest on the left. The scale tops out at 100
 * (a percentage) unless a value is larger.
 */
public class SimpleBarGraph extends JPanel {

    private TimeValueModel data;
    private String noData = "";
    private boolean grayScale = false;
    private Color barColor = new Color(70, 130, 200);

    public void setData(TimeValueModel data) {
        this.data = data;
        repaint();
    }

    public void setNoDataString(String noData) {
        this.noData = noData;
        repaint();
    }

    public void setGrayScale(boolean grayScale) {
        this.grayScale = grayScale;
        repaint();
    }

    @Override
    protected void paintComponent(Graphics g) {
        super.paintComponent(g);
        int w = getWidth(), h = getHeight();
        if (data == null || data.getSize() == 0) {
            FontMetrics fm = g.getFontMetrics();
            g.setColor(Color.GRAY);
            g.drawString(noData, (w - fm.stringWidth(noData)) / 2, (h + fm.getAscent()) / 2);
            return;
        }
        int n = data.getSize();
        double top = 100;
        for (int i = 0; i < n; i++)
            top = Math.max(top, data.getValue(i));
        g.setColor(grayScale ? ColorUtil.toGray(barColor) : barColor);
        for (int i = 0; i < n; i++) {
            int x0 = i * w / n, x1 = (i + 1) * w / n;
            int bh = (int) (Math.max(0, data.getValue(i)) / top * h);
            g.fillRect(x0, h - bh, Math.max(1, x1 - x0), bh);
        }
    }
}
