/*
 * Builds a CPU row and a memory row. Each row has a history graph, a text label with the latest
 * percentage and caption, and a circular icon with three load-average rings. The constructor
 * creates both graphs, then initUI lays everything out in a GbPanel: either side by side (CPU
 * label, graph, ring, then memory ring, graph, label) or with memory stacked below CPU. setData
 * pushes the graph histories, puts the latest samples into the labels, and feeds the loadAverages
 * bytes into the rings and their tooltips. Info given to setBasicMachineInfo only shows up when
 * setData next rebuilds the labels.
 */
package com.syrorio.shelp.tech.utils.metrics;

import com.syrorio.shelp.common.Language;
import com.syrorio.shelp.tech.access.AccessStyle;

import java.awt.Color;
import java.awt.Dimension;
import java.awt.GridBagConstraints;
import java.text.NumberFormat;

import javax.swing.JLabel;
import javax.swing.JPanel;

import utils.osstats.types.BasicInfo;
import utils.swing.SwingUtil;
import utils.swing.customlaf.SHStyle;
import utils.swing.customlaf.ScaledInsets;
import utils.swing.customlaf.QuaneVikLookAndFeel;
import utils.swing.formatters.DataSizeFormatter;
import utils.swing.MiniStatGraph;
import utils.swing.MiniStatGraphPanel;
import utils.swing.icons.CircularProgressIcon;
import utils.swing.icons.ProgressRef;
import utils.swing.icons.colorproviders.ColorProvider;
import utils.swing.layout.GbPanel;

/**
 * A 'standard' row of metrics.
 */
public class MetricsRow {
    /**
     * When true, the layout adds a title row and uses bigger icons and graphs, and the labels show
     * the processor count and total memory instead of generic captions.
     */
    private final boolean large;
    /**
     * When true, the memory row is placed below the CPU row instead of beside it.
     */
    private final boolean vertical;
    private GbPanel rootComponent = new GbPanel();
    private final MiniStatGraphPanel cpuGraph;
    private final MiniStatGraphPanel memGraph;
    private CircularProgressIcon cpuLoadAverage;
    private CircularProgressIcon memLoadAverage;
    /**
     * Three rings each, filled by setData in the order 1, 5 and 15 minutes.
     */
    private ProgressRef[] memProgress;
    private ProgressRef[] cpuProgress;
    private JLabel cpuLoadLabel;
    private JLabel memLoadLabel;
    private JLabel memLabel;
    private JLabel memTitle;
    private JLabel cpuLabel;
    private JLabel cpuTitle;


    /**
     * Read only when setLatestCPUandMem rebuilds the labels. While it is null, the large labels
     * have an empty caption.
     */
    private BasicInfo info;

    public MetricsRow(boolean large) {
        this(large, false);
    }

    public MetricsRow(boolean large, boolean vertical) {
        this.large = large;
        this.vertical = vertical;
        final Color bg = AccessStyle.MINISTAT_BG_LIGHT;
        // Both graphs are created before initUI because the colour providers built there read
        // cpuGraph's background.
        cpuGraph = new MiniStatGraphPanel(new MiniStatGraph(bg, MiniStatGraph.GREEN, 100.0));
        memGraph = new MiniStatGraphPanel(new MiniStatGraph(bg, MiniStatGraph.BLUE, 100.0));
        initUI(large);
    }

    public JPanel getRootComponent() {
        return rootComponent;
    }

    /**
     * X and Y act as a grid cursor. Side by side, CPU takes columns 0–2 and memory continues in
     * columns 3–5. Stacked, X goes back to 0 for the memory row below.
     */
    public void initUI(boolean large) {

        // CPU load graph
        // 3 ProgressRef - one for 1 minute, 5 minute, 15 minute values

        ColorProvider greenProvider = new ColorProvider() {
            @Override
            public Color nextColor(double val) {
                // A value below 0.8 is green, 0.8 up to 0.9 is orange, and 0.9 or more is red; for
                // example, 0.85 draws orange.
                if (val < .80)
                    return AccessStyle.MINISTAT_GREEN;
                else if (val < .9)
                    return AccessStyle.MINISTAT_ORANGE;
                else
                    return AccessStyle.MINISTAT_RED;
            }

            @Override
            public Color nextBackgroundColor(double val) {
                return cpuGraph.getBackground();
            }
        };

        ColorProvider blueProvider = new ColorProvider() {
            @Override
            public Color nextColor(double val) {
                if (val < .80)
                    return AccessStyle.MINISTAT_BLUE;
                else if (val < .9)
                    return AccessStyle.MINISTAT_ORANGE;
                else
                    return AccessStyle.MINISTAT_RED;
            }

            @Override
            public Color nextBackgroundColor(double val) {
                return cpuGraph.getBackground();
            }
        };

        // The ring icon is 72 with an 18 arc in large mode and 48 with a 12 arc otherwise, both
        // run through the look-and-feel scale.
        int progressIconSize = large ? QuaneVikLookAndFeel.scale(72) : QuaneVikLookAndFeel.scale(48);
        int arcSize = large ? QuaneVikLookAndFeel.scale(18) : QuaneVikLookAndFeel.scale(12);

        cpuProgress = new ProgressRef[]{new ProgressRef(), new ProgressRef(), new ProgressRef()};
        memProgress = new ProgressRef[]{new ProgressRef(), new ProgressRef(), new ProgressRef()};
        cpuLoadAverage = new CircularProgressIcon(progressIconSize, progressIconSize, greenProvider);
        memLoadAverage = new CircularProgressIcon(progressIconSize, progressIconSize, blueProvider);
        cpuLoadAverage.setRemoveWhenDone(false);
        memLoadAverage.setRemoveWhenDone(false);
        cpuLoadAverage.setArcDimensions(arcSize, QuaneVikLookAndFeel.scale(2));
        memLoadAverage.setArcDimensions(arcSize, QuaneVikLookAndFeel.scale(2));
        cpuLoadAverage.setBaseColorOnValue(true);
        memLoadAverage.setBaseColorOnValue(true);
        cpuLoadLabel = new JLabel(cpuLoadAverage);
        memLoadLabel = new JLabel(memLoadAverage);

        memLoadAverage.setUpdateComponent(memLoadLabel);
        cpuLoadAverage.setUpdateComponent(cpuLoadLabel);

        // One Dimension serves both labels because both icons were created with the same size.
        Dimension size = new Dimension(cpuLoadAverage.getIconWidth(), cpuLoadAverage.getIconHeight());
        cpuLoadLabel.setMinimumSize(size);
        memLoadLabel.setMinimumSize(size);
        cpuLoadLabel.setPreferredSize(size);
        memLoadLabel.setPreferredSize(size);

        for (ProgressRef r : cpuProgress) {
            cpuLoadAverage.addProgressRef(r);
        }
        for (ProgressRef r : memProgress) {
            memLoadAverage.addProgressRef(r);
        }

        // In large mode only the graph height is fixed and the width follows the layout. Otherwise
        // the graphs are fixed at 150 × 60 scaled.
        if (large) {
            SwingUtil.setHeight(cpuGraph, QuaneVikLookAndFeel.scale(90));
            SwingUtil.setHeight(memGraph, QuaneVikLookAndFeel.scale(90));
        } else {
            size = new Dimension(QuaneVikLookAndFeel.scale(150), QuaneVikLookAndFeel.scale(60));
            cpuGraph.setSize(size);
            memGraph.setSize(size);
            cpuGraph.setPreferredSize(size);
            memGraph.setPreferredSize(size);
            cpuGraph.setMinimumSize(size);
            memGraph.setMinimumSize(size);
        }

        cpuLabel = new JLabel();
        memLabel = new JLabel();

        // Gives both labels their caption-only text before they are sized and added. The
        // percentFormat field it uses is already set, since field initialisers run before the
        // constructor body.
        setLatestCPUandMem(-1, -1);

        cpuLabel.setForeground(SHStyle.EXAMPLE_TEXT_COLOR);
        memLabel.setForeground(SHStyle.EXAMPLE_TEXT_COLOR);

        cpuLabel.setHorizontalAlignment(JLabel.CENTER);
        memLabel.setHorizontalAlignment(JLabel.CENTER);

        // titles only in large
        int X = 0;
        int Y = 0;
        if (large) {
            cpuTitle = new JLabel(Language.get("CPU_USAGE_TITLE"));
            memTitle = new JLabel(Language.get("MEMORY_USAGE_TITLE"));

            SwingUtil.setSizesToWidest(cpuTitle, memTitle);

            cpuTitle.setFont(SHStyle.largeFont);
            memTitle.setFont(SHStyle.largeFont);

            cpuTitle.setHorizontalAlignment(JLabel.CENTER);
            memTitle.setHorizontalAlignment(JLabel.CENTER);

            rootComponent.add(cpuTitle, 1, Y, 1, 1, 0, 0, GridBagConstraints.WEST, GridBagConstraints.BOTH, new ScaledInsets(0, 5, 10, 5));
            if (!vertical)
                rootComponent.add(memTitle, 4, Y, 1, 1, 0, 0, GridBagConstraints.WEST, GridBagConstraints.BOTH, new ScaledInsets(0, 5, 10, 5));

            // Puts a large sample "100 %" line into cpuLabel so that setSizesToWidest gives both
            // labels room for the widest expected text. The label is then cleared, and the call at
            // the end of initUI refills it.
            cpuLabel.setText("<html><p align=center><font size=" + QuaneVikLookAndFeel.scale(6) + ">" + percentFormat.format(100) + "</font><br>");
            SwingUtil.setSizesToWidest(cpuLabel, memLabel);
            cpuLabel.setText("");

            // Moves the data rows below the title row.
            Y++;
        }

        if (vertical) {
            // row 1: label, graph
            rootComponent.add(cpuLoadLabel, X++, Y, 1, 1, 0, 1, GridBagConstraints.WEST, GridBagConstraints.VERTICAL, new ScaledInsets(0, 5, 0, 5));
            rootComponent.add(cpuGraph, X++, Y, 1, 1, 1, 1, GridBagConstraints.EAST, GridBagConstraints.BOTH, new ScaledInsets(0, 5, 0, 5));
            rootComponent.add(cpuLabel, X++, Y, 1, 1, 0, 1, GridBagConstraints.WEST, GridBagConstraints.BOTH, new ScaledInsets(0, 5, 0, 5));
        } else {
            rootComponent.add(cpuLabel, X++, Y, 1, 1, 0, 1, GridBagConstraints.EAST, GridBagConstraints.BOTH, new ScaledInsets(0, 5, 0, 5));
            rootComponent.add(cpuGraph, X++, Y, 1, 1, 1, 1, GridBagConstraints.EAST, GridBagConstraints.BOTH, new ScaledInsets(0, 5, 0, 5));
            rootComponent.add(cpuLoadLabel, X++, Y, 1, 1, 0, 1, GridBagConstraints.EAST, GridBagConstraints.VERTICAL, new ScaledInsets(0, 5, 0, 15));
        }
        if (vertical) {
            Y++;
            if (large) {
                // When stacked, the memory title or a spacer takes the row between CPU and memory,
                // and Y++ moves the memory row below it.
                rootComponent.add(memTitle, 1, Y++, 1, 1, 0, 0, GridBagConstraints.WEST, GridBagConstraints.BOTH, new ScaledInsets(0, 5, 10, 5));
            }
            else
                rootComponent.add(new GbPanel.SpacerPanel(), 1, Y++, 1, 1, 0, 0, GridBagConstraints.WEST, GridBagConstraints.BOTH, new ScaledInsets(5, 0, 0, 0));
            X = 0;
        }
        // In the side-by-side layout, the 15 left inset separates the memory group from the CPU
        // ring.
        rootComponent.add(memLoadLabel, X++, Y, 1, 1, 0, 1, GridBagConstraints.EAST, GridBagConstraints.VERTICAL, new ScaledInsets(0, vertical ? 5 : 15, 0, 5));
        rootComponent.add(memGraph, X++, Y, 1, 1, 1, 1, GridBagConstraints.WEST, GridBagConstraints.BOTH, new ScaledInsets(0, 5, 0, 5));
        rootComponent.add(memLabel, X++, Y, 1, 1, 0, 1, GridBagConstraints.WEST, GridBagConstraints.BOTH, new ScaledInsets(0, 5, 0, 5));

        setLatestCPUandMem(-1, -1);
    }

    public void setBasicMachineInfo(BasicInfo info) {
        this.info = info;
    }

    private final NumberFormat percentFormat = NumberFormat.getPercentInstance();

    /**
     * A negative value means no sample yet: the label shows only its caption, with each space
     * turned into a line break. Otherwise the value is rounded, divided by 100 and shown large
     * above the caption; for example, 37.6 becomes 38, then 0.38, which the percent format shows
     * as 38 % in the user's locale.
     */
    private void setLatestCPUandMem(double cpu, double mem) {

        String title;
        if (large) {
            if (info != null && info.getProcessorCount() > 0) {
                if (info.getProcessorCount() == 1)
                    title = info.getProcessorCount() + " " + Language.get("HARDWARE_PROCESSOR");
                else
                    title = info.getProcessorCount() + " " + Language.get("HARDWARE_PROCESSORS");
            } else {
                title = "";
            }
        } else {
            title = Language.get("CPU_USAGE_TITLE");
        }

        if (cpu < 0) {
            title = title.replace(" ", "<br>");
            title = "<html><p align=center>" + title;
        } else {
            double percent = Math.round(cpu);
            percent = percent / 100;
            title = "<html><p align=center><font size=" + QuaneVikLookAndFeel.scale(6) + ">" + percentFormat.format(percent) + "</font><br>" + title;
        }

        cpuLabel.setText(title);

        if (large) {
            if (info != null) {
                long total = info.getTotalMemory();
                if (total > 0)
                    title = DataSizeFormatter.INSTANCE.getFormattedSize(total);
                else
                    title = "";
            } else {
                title = "";
            }
        } else {
            title = Language.get("MEMORY_USAGE_TITLE");
        }

        if (mem < 0) {
            title = title.replace(" ", "<br>");
            title = "<html><p align=center>" + title;
        } else {
            double percent = Math.round(mem);
            percent = percent / 100;
            title = "<html><p align=center><font size=" + QuaneVikLookAndFeel.scale(6) + ">" + percentFormat.format(percent) + "</font><br>" + title;
        }

        memLabel.setText(title);
    }

    /**
     * cpu and mem must not be empty, because their last elements are read as the latest values.
     * loadAverages needs at least 6 bytes, 1/5/15-minute CPU values followed by 1/5/15-minute
     * memory values, each a whole percentage; with fewer bytes, both ring labels are hidden.
     */
    public void setData(double[] cpu, double[] mem, byte[] loadAverages) {
        cpuGraph.setData(cpu);
        memGraph.setData(mem);
        setLatestCPUandMem(cpu[cpu.length - 1], mem[mem.length - 1]);

        if (loadAverages != null && loadAverages.length >= 6) {
            cpuLoadLabel.setVisible(true);
            memLoadLabel.setVisible(true);

            StringBuilder sb = new StringBuilder();
            for (int i = 0; i < 3; i++) {
                double x = (double) loadAverages[i];
                // A byte of 45 becomes progress 0.45, and its tooltip entry reads 45%. The full
                // tooltip looks like "1m: 45%  5m: 40%  15m: 38%".
                x = x / 100;
                cpuProgress[i].setProgress(x);
                // prefix for tooltip
                if (i == 0)
                    sb.append("1m: ");
                else if (i == 1)
                    sb.append("  5m: ");
                else
                    sb.append("  15m: ");

                long y = (long) (x * 100);
                sb.append(y).append("%");
            }
            cpuLoadLabel.setToolTipText(sb.toString());

            sb = new StringBuilder();
            for (int i = 0; i < 3; i++) {
                double x = (double) loadAverages[i + 3];
                x = x / 100;
                memProgress[i].setProgress(x);
                // prefix for tooltip
                if (i == 0)
                    sb.append("1m: ");
                else if (i == 1)
                    sb.append("  5m: ");
                else
                    sb.append("  15m: ");

                long y = (long) (x * 100);
                sb.append(y).append("%");
            }
            memLoadLabel.setToolTipText(sb.toString());
        } else {
            cpuLoadLabel.setVisible(false);
            memLoadLabel.setVisible(false);
        }
    }


}
