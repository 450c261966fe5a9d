/*
 * Builds a header strip that shows session history as three overlaid line graphs beside three
 * count panels, one each for support, access and presentation sessions. The constructor lays out
 * the graph and the panels and gives the panels equal widths. initWith then fills both parts from
 * a HistoryMetrics object. It stacks the per-slot counts into running totals, scales every graph
 * to one shared maximum, and hands each panel its total count and duration. Each graph's line uses
 * the same color as the count text of its matching panel.
 */
package com.syrorio.shelp.tech.history.metrics;

import com.syrorio.shelp.common.Language;
import com.syrorio.shelp.proxy.history.HistoryMetrics;

import java.awt.Color;
import java.awt.GridBagConstraints;

import javax.swing.JPanel;

import utils.swing.MiniLineStatGraph;
import utils.swing.MiniStatGraphPanel;
import utils.swing.customlaf.SHStyle;
import utils.swing.customlaf.ScaledInsets;
import utils.swing.layout.GbPanel;

public class MetricsHeader
{
    /**
     * Line colors. Each one is used both for a graph's line and for the count text of the matching
     * panel, so the two stay visually paired.
     */
    public static final Color BLUE_LINE = new Color(100,116,200);
    public static final Color GREEN_LINE = new Color(70, 170, 60);
    public static final Color YELLOW_LINE = new Color(186, 160, 60);
    
    /**
     * Fill colors. Each is passed with its matching line color as a two-element array to one
     * graph.
     */
    public static final Color BLUE_FILL = new Color(160,180,255);
    public static final Color GREEN_FILL = new Color(167,239,167);
    public static final Color YELLOW_FILL = new Color(230, 220, 120);
    
    private GbPanel rootComponent;
    public JPanel getRootComponent() { return rootComponent; }
    
    private MiniStatGraphPanel graphPanel;
    private SessionCountPanel supportSessionPanel;
    private SessionCountPanel accessSessionPanel;
    private SessionCountPanel presentationsSessionPanel;
    
    public MetricsHeader()
    {
        rootComponent = new GbPanel();
        graphPanel = new MiniStatGraphPanel();
        supportSessionPanel = new SessionCountPanel(Language.get("SUPPORT"));
        accessSessionPanel = new SessionCountPanel(Language.get("ACCESS"));
        presentationsSessionPanel = new SessionCountPanel(Language.get("PRESENTATIONS"));
        
        // The graph takes column 0 with horizontal weight 1, so it absorbs all spare width. The
        // three count panels follow in columns 1 to 3 with weight 0 and a scaled left gap of 10.
        rootComponent.add(graphPanel, 0, 0, 1, 1, 1, 1, GridBagConstraints.CENTER, GridBagConstraints.BOTH);
        rootComponent.add(supportSessionPanel.getRootComponent(), 1, 0, 1, 1, 0, 1, GridBagConstraints.CENTER, GridBagConstraints.BOTH, new ScaledInsets(0, 10, 0, 0));
        rootComponent.add(accessSessionPanel.getRootComponent(), 2, 0, 1, 1, 0, 1, GridBagConstraints.CENTER, GridBagConstraints.BOTH, new ScaledInsets(0, 10, 0, 0));
        rootComponent.add(presentationsSessionPanel.getRootComponent(), 3, 0, 1, 1, 0, 1, GridBagConstraints.CENTER, GridBagConstraints.BOTH, new ScaledInsets(0, 10, 0, 0));
        
        // Each panel starts with a minimum width taken from its own title. Applying the largest to
        // all three makes the columns equal; for example, widths 80, 60 and 100 all become 100.
        // This read must happen before the setWidth calls below.
        int maxWidth = Math.max(supportSessionPanel.getWidth(), Math.max(accessSessionPanel.getWidth(), presentationsSessionPanel.getWidth()));
        
        supportSessionPanel.setColorForeground(BLUE_LINE);
        accessSessionPanel.setColorForeground(GREEN_LINE);
        presentationsSessionPanel.setColorForeground(YELLOW_LINE);
        
        supportSessionPanel.setWidth(maxWidth);
        accessSessionPanel.setWidth(maxWidth);
        presentationsSessionPanel.setWidth(maxWidth);
    }
    
    /**
     * Returns the largest value times 1.1, which leaves ten percent headroom above the tallest
     * point; a largest value of 20 gives 22.0. Because max starts at 0, an empty or all-negative
     * array yields 0.0.
     */
    private double getMax(long[] data)
    {
        long max = 0;
        for (long l : data)
        {
            max = Math.max(max, l);
        }
        return ((double) max) * 1.1d;
    }
    /**
     * Widens each element to double, keeping the same order and length.
     */
    private double[] asDoubleArray(long[] array)
    {
        double[] data = new double[array.length];
        for (int i = 0; i < data.length; i++)
        {
            data[i] = array[i];
        }
        return data;
    }
    
    /**
     * Plain running total with no overflow check.
     */
    private long sum(long[] array)
    {
        long result = 0;
        for (long l : array)
        {
            result += l;
        }
        return result;
    }
    
    public void initWith(HistoryMetrics metrics)
    {
        long[] supportSessionsStacked = metrics.getAllSupportSessionCounts();
        long[] accessSessionsStacked = metrics.getAllAccessSessionCounts();
        long[] presentationSessionsStacked = metrics.getAllPresentationSessionCounts();
        
        long[] supportSessions = metrics.getAllSupportSessionCounts();
        long[] accessSessions = metrics.getAllAccessSessionCounts();
        long[] presentationSessions = metrics.getAllPresentationSessionCounts();
        
        
        
        // Builds running totals, drawn stacked on one shared scale. Support becomes support
        // + access + presentation, and access becomes access + presentation. For example, 3, 2, 1
        // becomes 6, 3, 1. The access and presentation arrays must be at least as long as the
        // support array.
        for (int i = 0; i < supportSessionsStacked.length; i++)
        {
            supportSessionsStacked[i] += accessSessionsStacked[i] + presentationSessionsStacked[i];
            accessSessionsStacked[i] += presentationSessionsStacked[i];
        }
        
        // Takes one maximum across all three stacked series, so every graph uses the same vertical
        // scale and the stacked lines line up. With support stacked to 6, 3, 1, the largest value
        // is 6 and the scale is 6.6.
        double max = getMax(accessSessionsStacked);
        max = Math.max(max, getMax(supportSessionsStacked));
        max = Math.max(max, getMax(presentationSessionsStacked));
        
        // The graphs are fed from the stacked arrays above.
        graphPanel.addGraph(new MiniLineStatGraph(SHStyle.METRICS_GRAPH_BACKGROUND, new Color[]{BLUE_FILL, BLUE_LINE}, max), asDoubleArray(supportSessionsStacked));
        graphPanel.addGraph(new MiniLineStatGraph(SHStyle.METRICS_GRAPH_BACKGROUND, new Color[]{GREEN_FILL, GREEN_LINE}, max), asDoubleArray(accessSessionsStacked));    
        graphPanel.addGraph(new MiniLineStatGraph(SHStyle.METRICS_GRAPH_BACKGROUND, new Color[]{YELLOW_FILL, YELLOW_LINE}, max), asDoubleArray(presentationSessionsStacked));    
        
        // The totals come from the second set of arrays and are narrowed to int for the panel.
        supportSessionPanel.initWith((int) sum(supportSessions), metrics.getTotalSupportDuration());
        accessSessionPanel.initWith((int) sum(accessSessions), metrics.getTotalAccessDuration());
        presentationsSessionPanel.initWith((int) sum(presentationSessions), metrics.getTotalPresentationDuration());
    }
    
    /**
     * Sets only the root and the graph; the count panels keep their own colors.
     */
    public void setBackground(Color c)
    {
        rootComponent.setBackground(c);
        graphPanel.setBackground(c);
    }

}
