package utils.simplegraphs;

import java.awt.Color;
import java.awt.FontMetrics;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.text.DecimalFormat;
import java.util.ArrayList;

/**
 * A bar chart where each X axis has one bar per Y head, side by side, drawn from a zero line;
 * negative values go left of it. Used for comparisons against an average, where the zero point
 * label names what zero stands for.
 */
public class LayeredBarChart extends StackedBarChart {

    @Override
    public void paint(Graphics graphics) {
        Graphics2D g = (Graphics2D) graphics;
        fixFontEtc(g);
        int SPACING = (int) (getHeight() * 0.03);
        g.setColor(bg);
        g.fillRect(0, 0, getWidth(), getHeight());

        ArrayList<String> xheads = model.getXHeads();
        ArrayList<String> yheads = model.getYHeads();
        if (colors == null) {
            colors = new Color[yheads.size()];
            for (int i = 0; i < colors.length; i++)
                colors[i] = nextColor(yheads.get(i));
        }

        // the scale runs from the lowest value (or 0) to the highest (or 0)
        double min = 0, max = 0;
        for (String xhead : xheads)
            for (String yhead : yheads) {
                Double v = model.get(xhead, yhead);
                if (v != null) {
                    min = Math.min(min, v);
                    max = Math.max(max, v);
                }
            }
        if (max == min)
            max = min + 1;

        int BMARGIN = (int) (getHeight() * 0.08);
        int LMARGIN = (int) (getWidth() * 0.2);
        int barMaxW = getWidth() - SPACING - LMARGIN;
        int rows = Math.max(1, xheads.size());
        int rowH = (getHeight() - BMARGIN - SPACING * 3) / rows - SPACING;
        int barH = Math.max(1, rowH / Math.max(1, yheads.size()));
        double scale = barMaxW / (max - min);
        int zeroX = LMARGIN + (int) (-min * scale);
        FontMetrics fm = g.getFontMetrics();

        int Y = SPACING;
        for (String xhead : xheads) {
            g.setColor(textcol);
            g.drawString(xhead, SPACING, Y + rowH / 2 + fm.getDescent());
            for (int i = 0; i < yheads.size(); i++) {
                Double v = model.get(xhead, yheads.get(i));
                int w = v == null ? 0 : (int) (Math.abs(v) * scale);
                g.setColor(colors[i]);
                g.fillRect(v != null && v < 0 ? zeroX - w : zeroX, Y + i * barH, w, barH);
            }
            Y += rowH + SPACING;
        }
        g.setColor(textcol);
        g.drawLine(zeroX, SPACING, zeroX, Y - SPACING);

        // value labels: lowest, zero point and highest
        DecimalFormat df = new DecimalFormat(max - min < 10 ? "###,##0.##" : "###,##0");
        int textY = Y + fm.getAscent();
        g.drawString(df.format(min), LMARGIN, textY);
        String zero = model.zeropoint;
        g.drawString(zero, zeroX - fm.stringWidth(zero) / 2, textY + (min < 0 ? fm.getHeight() : 0));
        String top = df.format(max);
        g.drawString(top, LMARGIN + barMaxW - fm.stringWidth(top), textY);

        // legend, one box per Y head in a row along the bottom
        int n = Math.max(1, yheads.size());
        int keyW = (getWidth() - SPACING) / n - SPACING;
        int ky = getHeight() - BMARGIN;
        for (int i = 0; i < yheads.size(); i++) {
            int kx = SPACING + i * (keyW + SPACING);
            g.setColor(colors[i]);
            g.fillRect(kx, ky, keyW, BMARGIN - SPACING);
            g.setColor(textcol);
            String text = yheads.get(i);
            while (fm.stringWidth(text) > keyW - SPACING && text.length() > 3)
                text = text.substring(0, text.length() - 1);
            g.drawString(text, kx + SPACING / 2, ky + (BMARGIN - SPACING) / 2);
        }
    }
}
