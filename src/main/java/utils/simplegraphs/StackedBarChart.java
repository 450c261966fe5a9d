/*
 * Paints a horizontal stacked bar chart from a TwinAxisModel, with one row per x head and one
 * coloured segment per y head. Each segment is scaled so that the largest row total fills the plot
 * width. paint sizes every margin from the panel's current width and height. It then draws the
 * shaded bands, the bars, the cover-up strips, the axis labels and finally a legend grid of four
 * cells per row. saveToPng and toPNG resize the panel and then call paint on an image, so the same
 * layout code produces both the screen output and the file output.
 */
package utils.simplegraphs;

import java.awt.Color;
import java.awt.Font;
import java.awt.FontMetrics;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.RenderingHints;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.text.DecimalFormat;
import java.util.ArrayList;

import javax.imageio.ImageIO;
import javax.swing.JFrame;
import javax.swing.JPanel;

/**
 * A simple bar chart where each X axis comprises a set of stacked bars 
 * of different lengths and colours.
 * The height of the bar is fixed, the length is relative to the 
 * total input for each bar
 */
public class StackedBarChart extends JPanel {

    /**
     * paint reads this directly, so setModel must be called before the panel is shown or exported.
     */
    TwinAxisModel model;

    /**
     * Bars and legend both pick colours by y-head position; when null, paint fills this once, one
     * colour per y head, and later paints keep that array.
     */
    Color[] colors;
    Color bg = new Color(255,255,255,255);
    Color bgshade = new Color(232,232,242);
    Color textcol = new Color(30, 30, 30);
    ColorUtil colorUtil = new ColorUtil(); 

    public StackedBarChart(){
        setOpaque(true);
    }

    public void setColors(Color[] colors){
        this.colors = colors;
    }

    public void setModel(TwinAxisModel model){
        this.model = model;
    }

    /**
     * Delegates to ColorUtil using the y-head name as the key.
     */
    protected Color nextColor(String key){
        return colorUtil.nextColor(key);
    }

    protected void fixFontEtc(Graphics2D g){
        g.setRenderingHint(RenderingHints.KEY_ANTIALIASING,RenderingHints.VALUE_ANTIALIAS_ON);
        // Font size is 2% of panel height, so a 600 px panel gets 12 pt text.
        Font font = g.getFont().deriveFont((float)(getHeight()*0.02));
        g.setFont(font);
    }

    @Override
    public void paint(Graphics graphics) {
        double lhs = 0.2;
        Graphics2D g = (Graphics2D) graphics;
        fixFontEtc(g);
        // Spacing is 3% of height (600 gives 18) and is also reused as the horizontal spacing.
        int YSPACING = (int)(getHeight()*0.03);
        int HSPACING = YSPACING;
        g.setColor(bg);
        g.fillRect(0,0,getWidth(),getHeight()); // paint some background colour

        ArrayList<String> xheads = model.getXHeads();
        ArrayList<String> yheads = model.getYHeads();


        // if no colors, pick one per y head
        if(colors==null){
            colors = new Color[yheads.size()];
            for(int i=0;i<colors.length;i++){
                colors[i] = nextColor(yheads.get(i));
            }
        }

        // calculate lower margin (under margin) for legends
        // much easier doing this here
        int kbandCount = 4; // number of legend boxes per row
        // Ceiling division: 10 y heads give 2 full rows plus 1 partial, so 3 legend rows; 4 heads
        // give 1.
        int keyRows = yheads.size()/kbandCount + (yheads.size()%kbandCount > 0? 1:0);
        int BMARGIN;
        // Extra legend rows need more room: 15% of height (90 at 600) instead of 8% (48).
        if(keyRows>1) {
            BMARGIN = (int)(getHeight()*0.15); 
        } else {
            BMARGIN = (int)(getHeight()*0.08);
        }

        // max value: the longest stacked bar
        double MAX = 0;
        for(String xhead: xheads){
            double sum = 0;
            for(String yhead: yheads){
                // Negatives count as zero, so MAX is the largest row total of the non-negative
                // values.
                sum += Math.max(0d, model.get(xhead, yhead));
            }
            if(sum>MAX)MAX = sum;
        }
    
        int rows = xheads.size();
        int barMaxH = getHeight() - YSPACING*3 - BMARGIN;
        int htmp = barMaxH;
        htmp -= YSPACING* (rows+1);
        // With no x heads there is no row to draw, and none to divide by. Example: height 600,
        // one legend row: 600-54-48=498, minus 18*11 for 10 rows = 300, so rowH 30.
        int rowH = htmp/Math.max(1, rows);
        // Height of the shaded background bands, two spacings shorter than the bar area.
        int allH = barMaxH - (YSPACING*(2));
        // The left 20% of the width is kept for the row labels.
        int LMARGIN = (int)(getWidth()*lhs);
        
        int rowW = getWidth() - HSPACING;
        int barMaxW = rowW - LMARGIN;
        // Pixels per unit. Example: width 800 gives rowW 782, LMARGIN 160 and barMaxW 622; with
        // MAX 400 that is about 1.555 px per unit.
        double valScale = barMaxW/MAX;
        int Y = YSPACING;

            // draw shaded background bands
            g.setColor(bgshade);
            // The first band covers 25% to 50% of the plot width.
            g.fillRect(LMARGIN + (int)(barMaxW*0.25), YSPACING, (int)(barMaxW*0.25), allH);
            int begin = LMARGIN + (int)(barMaxW*0.75);
            int end = barMaxW;
            // The second band runs from 75% to the right edge of the plot.
            g.fillRect(begin, YSPACING, LMARGIN+barMaxW-begin, allH);
            // Bottom edge of the last drawn row; the cover strip and the axis labels are placed
            // from it.
            int deepestPoint = 0;

                // draw the bars
                for(String xhead: xheads){
                    double prevVal = 0d;
                    int colIndex = 0;
                    g.setColor(textcol);
                    g.drawString(xhead, 
                    HSPACING,
                         Y+rowH/2+ g.getFontMetrics().getDescent()
                    );
                    for(String yhead: yheads){
                        Color col = colors[colIndex++];
                        g.setColor(col);
                        double val=Math.max(0d, model.get(xhead, yhead)); // ignore negatives
                        // what's the box for this stacked box?
                        int chunkStart = (int)(prevVal * valScale);
                        int chunkEnd = (int)((prevVal+val) * valScale);
                        g.fillRect(LMARGIN+chunkStart, Y, chunkEnd-chunkStart, rowH);
                        deepestPoint = Y+rowH;
                        prevVal += val;
                    }
                    // Moves down to the next row, leaving a spacing gap.
                    Y += rowH + YSPACING;
            }

        // paint over the spacers
        g.setColor(bg);
        // Repaints background left of the plot and below the last bar, hiding the band parts that
        // extend past the bars.
        g.fillRect(LMARGIN-HSPACING/2, 0,HSPACING/2, barMaxH);
        g.fillRect(0, deepestPoint, getWidth(), barMaxH);
        
        // draw n labels at the bottom
        DecimalFormat df;
        // Decimal places follow the scale: two below 2, one below 10, none otherwise.
        if(MAX<2) {
            df = new DecimalFormat("###,###,###,###,##0.##");
        } else if(MAX < 10) {
            df = new DecimalFormat("###,###,###,###,##0.#");
        } else {
            df = new DecimalFormat("###,###,###,###,##0");
        }
            FontMetrics fm = g.getFontMetrics();

            // Height measured on the MAX text is used as the baseline offset for all five axis
            // labels.
            int textHeight = (int)(fm.getStringBounds(df.format(MAX), g).getHeight());

            g.setColor(textcol);
            // max
            String maxText = df.format(MAX);
            int textWidth = (int)(fm.getStringBounds(maxText, g).getWidth());
            // The max label is right-aligned to the plot edge; the quarter labels are centred on
            // their marks.
            g.drawString(maxText, LMARGIN+barMaxW - textWidth, deepestPoint+YSPACING/2 + textHeight);
            // quarter
            maxText = df.format(MAX*0.25);
            textWidth = (int)(fm.getStringBounds(maxText, g).getWidth());
            g.drawString(maxText, LMARGIN+ (int)(barMaxW*0.25)-textWidth/2, deepestPoint+YSPACING/2 + textHeight);
            // half way
            maxText = df.format(MAX*0.5);
            textWidth = (int)(fm.getStringBounds(maxText, g).getWidth());
            g.drawString(maxText, LMARGIN+ (int)(barMaxW*0.5)-textWidth/2, deepestPoint+YSPACING/2 + textHeight);
            // 3/4
            maxText = df.format(MAX*0.75);
            textWidth = (int)(fm.getStringBounds(maxText, g).getWidth());
            g.drawString(maxText, LMARGIN+ (int)(barMaxW*0.75)-textWidth/2, deepestPoint+YSPACING/2 + textHeight);
            // zero point
            maxText = model.zeropoint;
            textWidth = (int)(fm.getStringBounds(maxText, g).getWidth());
            g.drawString(maxText, LMARGIN, deepestPoint+YSPACING/2 + textHeight);

            // draw colour-coded legend
            int ktop = getHeight()-YSPACING-BMARGIN;
            int keybandTotal = getWidth()-HSPACING;
            // Width of each of four legend cells: at width 800, 782/4-18 = 177.
            int keybandW = keybandTotal/kbandCount-HSPACING;
            // adjust the height (keyband) to account for multiple rows (none with no y heads)
            int keybandH = (BMARGIN - (YSPACING*(keyRows-1)) )/Math.max(1, keyRows);
            for(int i=0;i<yheads.size();i++){
                int xpos = i%kbandCount;
                int ypos = i/kbandCount;
                g.setColor(colors[i]);
                // Cell i goes to column i%4 and row i/4, each step being one cell plus one
                // spacing.
                int kx = HSPACING + xpos*HSPACING + xpos*keybandW;
                int ky = ktop + ypos*YSPACING + keybandH*ypos;
                    g.fillRect(
                        kx,
                        ky,
                        keybandW,
                        keybandH
                        );
                        // and key label
                        g.setColor(textcol);
                         // strip stuff off till the string fits
                        String text = yheads.get(i);
                        // Drops the last character until the text fits inside the cell; it stops
                        // at three characters even if the text still overflows.
                        while(fm.stringWidth(text) > keybandW-HSPACING){
                            text = text.substring(0,text.length()-1);
                            if(text.length()<=3)break;
                        }
                        g.drawString(
                        text,
                            kx+HSPACING/2,
                            ky + keybandH/2
                        );
            }


    }

    /**
     * Demo that fills a model with random values from 0 to 100, shows it in an 800x600 frame and
     * writes a PNG, ignoring any write failure.
     */
    public static void main(String[] args) throws InterruptedException {
        JFrame frame = new JFrame();
        StackedBarChart chart = new StackedBarChart();
        TwinAxisModel model = new TwinAxisModel();
        
        chart.setModel(model);
        String[] names = new String[]{"Alice", "Bob", "Cassandra", "Derek", "Gertrude", "Harry", "Ingrid", "James", "Elanor", "Antony"};
        String[] attrs = new String[]{"Height (cm)", "Age", "Jump (inches)", "Speed (m/s)", "Bravery", "Mental Fortitude", "Happiness", "Churlishness"};
        for(String name: names) {
            for(String attr: attrs){
                model.add(name,attr,100d*Math.random());
            }
        }
        
        frame.getContentPane().add(chart);
        frame.setDefaultCloseOperation(JFrame.EXIT_ON_CLOSE);
        frame.setSize(800, 600);
        frame.setVisible(true);
        chart.repaint();
        try {
            chart.saveToPng(new File("/Users/demo/Desktop/stacked.png"), 1800,1150);
        } catch (Exception e) {
        }

    }

    /**
     * setBounds makes getWidth and getHeight drive the layout; the panel keeps these bounds after
     * the call returns.
     */
    public void saveToPng(File file, int width, int height) throws IOException {
        setBounds(0,0,width,height);
        BufferedImage img = new BufferedImage(width, height, BufferedImage.TYPE_INT_ARGB);
        paint(img.getGraphics());
        ImageIO.write(img, "PNG", file);
    }

    /**
     * Same rendering as saveToPng, but the PNG bytes are returned from memory instead of being
     * written to a file.
     */
    public byte[] toPNG(int width, int height) throws IOException {
        setBounds(0,0,width,height);
        BufferedImage img = new BufferedImage(width, height, BufferedImage.TYPE_INT_ARGB);
        paint(img.getGraphics());
        ByteArrayOutputStream bout = new ByteArrayOutputStream();
        ImageIO.write(img, "PNG", bout);
        return bout.toByteArray();
    }
}
