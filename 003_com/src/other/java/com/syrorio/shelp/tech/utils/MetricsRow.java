/*
 * Builds one GridBag row of resource visualisations: CPU value label, CPU history graph and CPU
 * load ring on the left, mirrored by memory load ring, memory graph and memory value label on the
 * right. The constructor chooses a background and creates both graphs, then initUI builds the ring
 * icons and lays everything out. setData feeds each series to its graph, shows the newest sample
 * as a percentage, and drives each ring's three progress refs from six load-average bytes.
 * setBasicMachineInfo is only read when the labels are next rebuilt, so it must be called before
 * setData for the large captions to appear.
 */
package com.syrorio.shelp.tech.utils;

import com.syrorio.shelp.common.Language;
import com.syrorio.shelp.tech.access.AccessStyle;

import java.awt.Color;
import java.awt.Dimension;
import java.awt.GridBagConstraints;
import java.text.NumberFormat;

import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.SwingConstants;

import utils.osstats.types.BasicInfo;
import utils.swing.MiniStatGraph;
import utils.swing.MiniStatGraphPanel;
import utils.swing.SwingUtil;
import utils.swing.customlaf.SHStyle;
import utils.swing.customlaf.ScaledInsets;
import utils.swing.customlaf.QuaneVikLookAndFeel;
import utils.swing.formatters.DataSizeFormatter;
import utils.swing.icons.CircularProgressIcon;
import utils.swing.icons.ProgressRef;
import utils.swing.icons.colorproviders.ColorProvider;
import utils.swing.layout.GbPanel;

/**
 *	One row of resource monitoring visualisations for usage metrics.
 *
 */
public class MetricsRow {

	//****** Config //

	private final boolean large;
	
	//****** UI Components //

	// root

	private GbPanel rootComponent = new GbPanel();

	// CPU and memory components

	private final MiniStatGraphPanel cpuGraph;
	private final MiniStatGraphPanel memGraph;

	private CircularProgressIcon cpuLoadAverage;
	private CircularProgressIcon memLoadAverage;
	
	/**
	 * Three refs per ring, in the order the tooltip in setData labels them: index 0 is 1m, 1 is
	 * 5m, 2 is 15m.
	 */
	private ProgressRef[] memProgress;
	private ProgressRef[] cpuProgress;
	
	private JLabel cpuLoadLabel;
	private JLabel memLoadLabel;

	private JLabel memLabel;
	private JLabel memTitle;

	private JLabel cpuLabel;
	private JLabel cpuTitle;

	/** Constructs the MetricsRow, including visualization components, without data. 
	 * "Large" variant used for detailed pane; small one for overview row. */
	public MetricsRow(boolean large) {
		this.large = large;
		
		Color bg = AccessStyle.MINISTAT_BG;
		if (large) bg = AccessStyle.MINISTAT_BG_LIGHT;
		
		// The large variant uses the lighter background for both graphs; the small variant uses
		// the default one.
		cpuGraph = new MiniStatGraphPanel(new MiniStatGraph(bg, MiniStatGraph.GREEN, 100));
		memGraph = new MiniStatGraphPanel(new MiniStatGraph(bg, MiniStatGraph.BLUE, 100));
		
		initUI(large);
	}

	//********************************************//
	//******************  UI  ********************//
	//********************************************//


	/** Gets the JComponent for embedding in a parent container. */
	public JPanel getRootComponent() {
		return rootComponent;
	}

	/**
	 * Initializes GUI
	 * @param large whether to build the large variant with titles
	 */
	public void initUI(boolean large) {

		// setup components
		
		ColorProvider greenProvider = new ColorProvider() {
			// Maps a load fraction to a colour: below 0.8 green, from 0.8 up to 0.9 orange, 0.9
			// and above red; for example, 0.85 gives orange.
			@Override public Color nextColor(double f) {
				if (f < 0.8)
					return AccessStyle.MINISTAT_GREEN;
				else if (f < 0.9)
					return AccessStyle.MINISTAT_ORANGE;
				else
					return AccessStyle.MINISTAT_RED;
			}
			@Override public Color nextBackgroundColor(double f) {
				return cpuGraph.getBackground();
			}
		};
		
		// Same thresholds as greenProvider, but blue below 0.8; its background is also taken from
		// cpuGraph.
		ColorProvider blueProvider = new ColorProvider() {
			@Override public Color nextColor(double f) {
				if (f < 0.8)
					return AccessStyle.MINISTAT_BLUE;
				else if (f < 0.9)
					return AccessStyle.MINISTAT_ORANGE;
				else
					return AccessStyle.MINISTAT_RED;
			}
			@Override public Color nextBackgroundColor(double f) {
				return cpuGraph.getBackground();
			}
		};
		
		// Large rings are 72 with an 18 arc; small rings are 48 with a 12 arc, all passed through
		// the look-and-feel scaling.
		int progressIconSize = large ? QuaneVikLookAndFeel.scale(72) : QuaneVikLookAndFeel.scale(48);
		int arcSize = large ? QuaneVikLookAndFeel.scale(18) : QuaneVikLookAndFeel.scale(12);
		
		cpuProgress = new ProgressRef[] { new ProgressRef(), new ProgressRef(), new ProgressRef() };
		memProgress = new ProgressRef[] { new ProgressRef(), new ProgressRef(), new ProgressRef() };
		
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
		
		// Both rings are built with the same size, so the CPU icon's dimensions serve for both
		// labels as minimum and preferred size.
		Dimension size = new Dimension(cpuLoadAverage.getIconWidth(), cpuLoadAverage.getIconHeight());
		cpuLoadLabel.setMinimumSize(size);
		memLoadLabel.setMinimumSize(size);
		
		cpuLoadLabel.setPreferredSize(size);
		memLoadLabel.setPreferredSize(size);
		
		// Progress is later set on these refs, not on the icons directly, so the refs must be
		// registered here before setData runs.
		for (ProgressRef ref : cpuProgress)
			cpuLoadAverage.addProgressRef(ref);
		for (ProgressRef ref : memProgress)
			memLoadAverage.addProgressRef(ref);
		
		// sizing
		
		if (large) {
			// Large graphs get only a fixed height; their width grows with the weight of 1 set in
			// the layout below.
			SwingUtil.setHeight(cpuGraph, QuaneVikLookAndFeel.scale(90));
			SwingUtil.setHeight(memGraph, QuaneVikLookAndFeel.scale(90));
		} else {
			// Small graphs are pinned at 150x60 (scaled) through size, preferred size and minimum
			// size, so GridBag cannot shrink them.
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
		
		// Fills both value labels with caption-only text, since no sample has arrived yet.
		setLatestCPUandMem(-1, -1);
		
		cpuLabel.setForeground(SHStyle.EXAMPLE_TEXT_COLOR);
		memLabel.setForeground(SHStyle.EXAMPLE_TEXT_COLOR);
		
		cpuLabel.setHorizontalAlignment(SwingConstants.CENTER);
		memLabel.setHorizontalAlignment(SwingConstants.CENTER);

		// paint component
		
		int X = 0;
		int Y = 0;
		
		if (large) {
			cpuTitle = new JLabel(Language.get("CPU_USAGE_TITLE"));
			memTitle = new JLabel(Language.get("MEMORY_USAGE_TITLE"));
			SwingUtil.setSizesToWidest(cpuTitle, memTitle);
			cpuTitle.setFont(SHStyle.largeFont);
			memTitle.setFont(SHStyle.largeFont);
			cpuTitle.setHorizontalAlignment(SwingConstants.CENTER);
			memTitle.setHorizontalAlignment(SwingConstants.CENTER);
			// Titles go in columns 1 and 4, which are the columns of the two graphs in the data
			// row.
			rootComponent.add(cpuTitle, 1, Y, 1, 1, 0, 0, GridBagConstraints.WEST, GridBagConstraints.BOTH, new ScaledInsets(0, 5, 10, 5));
			rootComponent.add(memTitle, 4, Y, 1, 1, 0, 0, GridBagConstraints.WEST, GridBagConstraints.BOTH, new ScaledInsets(0, 5, 10, 5));
			
			// size both value labels to fit the widest possible percentage
			cpuLabel.setText("<html><p align=center><font size=" + QuaneVikLookAndFeel.scale(6) + ">" + percentFormat.format(100) + "</font><br>");
			SwingUtil.setSizesToWidest(cpuLabel, memLabel);
			cpuLabel.setText("");
			
			X = 0;
			Y += 1;
		}
		
		// Labels and rings have weightx 0 and the two graphs weightx 1, so extra width is split
		// between the graphs.
		rootComponent.add(cpuLabel, 
				X++, Y, 1, 1, 
				0, 1, 
				GridBagConstraints.EAST, GridBagConstraints.BOTH, 
				new ScaledInsets(0, 5, 0, 5)
		);
		rootComponent.add(cpuGraph, 
				X++, Y, 1, 1, 
				1, 1, 
				GridBagConstraints.EAST, GridBagConstraints.BOTH, 
				new ScaledInsets(0, 5, 0, 5)
		);
		rootComponent.add(cpuLoadLabel, 
				X++, Y, 1, 1,
				0, 1, 
				GridBagConstraints.WEST, GridBagConstraints.VERTICAL, 
				new ScaledInsets(0, 5, 0, 15)
		);
		rootComponent.add(memLoadLabel, 
				X++, Y, 1, 1,
				0, 1, 
				GridBagConstraints.EAST, GridBagConstraints.VERTICAL, 
				new ScaledInsets(0, 15, 0, 5)
		);
		rootComponent.add(memGraph, 
				X++, Y, 1, 1, 
				1, 1, 
				GridBagConstraints.WEST, GridBagConstraints.BOTH, 
				new ScaledInsets(0, 5, 0, 5)
		);
		rootComponent.add(memLabel, 
				X++, Y, 1, 1, 
				0, 1, 
				GridBagConstraints.WEST, GridBagConstraints.BOTH, 
				new ScaledInsets(0, 5, 0, 5)
		);
		
		// Restores the caption-only text that was cleared after the width sizing.
		setLatestCPUandMem(-1, -1);

	} 

	private BasicInfo info;
	
	public void setBasicMachineInfo(BasicInfo info) {
		this.info = info;
	}

	private final NumberFormat percentFormat = NumberFormat.getPercentInstance();

	/**
	 * A negative value means there is no sample; the local cpuTitle and memTitle hide the label
	 * fields of the same names.
	 */
	private void setLatestCPUandMem(double cpu, double mem) {

		String cpuTitle;
		// Large caption is the processor count with singular or plural text, for example "4 " plus
		// the plural key; it is empty when info is unset or the count is not positive. The small
		// variant always uses the CPU usage title.
		if (large) 
			if (info != null && info.getProcessorCount() > 0)
				if (info.getProcessorCount() == 1)
					cpuTitle = info.getProcessorCount() + " " + Language.get("HARDWARE_PROCESSOR");
				else
					cpuTitle = info.getProcessorCount() + " " + Language.get("HARDWARE_PROCESSORS");
			else 
				cpuTitle = "";
		else
			cpuTitle =  Language.get("CPU_USAGE_TITLE");
		
		// Without a value, spaces in the caption become line breaks, so multi-word captions stack
		// inside the narrow label.
		if (cpu < 0) {
			cpuTitle = cpuTitle.replace(" ", "<br>");
			cpuTitle = "<html><p align=center>" + cpuTitle;
		} else {
			// Input is on a 0 to 100 scale: 42.6 rounds to 43, and dividing by 100 gives 0.43,
			// which the percent formatter renders as 43%.
			double d = Math.round(cpu);
			d /= 100;
			cpuTitle = "<html><p align=center><font size=" + QuaneVikLookAndFeel.scale(6) + ">" + percentFormat.format(d) + "</font><br>" + cpuTitle;
		}
		
		cpuLabel.setText(cpuTitle);
		
		String memTitle;
		if (large) {
			if (info != null) {
				// Total memory is formatted as a data size; a value of 0 or less leaves the
				// caption empty.
				long totalMem = info.getTotalMemory();
				
				if (totalMem > 0) {
					memTitle = DataSizeFormatter.INSTANCE.getFormattedSize(totalMem);
				}
				else
					memTitle = "";
			} else
				memTitle = "";
		} else
			memTitle = Language.get("MEMORY_USAGE_TITLE");

		if (mem < 0) {
			memTitle = memTitle.replace(" ", "<br>");
			memTitle = "<html><p align=center>" + memTitle;
		} else {
			double d = Math.round(mem);
			d /= 100;
			memTitle = "<html><p align=center><font size=" + QuaneVikLookAndFeel.scale(6) + ">" + percentFormat.format(d) + "</font><br>" + memTitle;
		}
		
		memLabel.setText(memTitle);
	}

	//********************************************//
	//******************  LOGIC  *****************//
	//********************************************//

	/** Sets data, updating graphs, labels and load average indicators. */
	public void setData(double[] cpu, double[] mem, byte[] loadAverages) {
		cpuGraph.setData(cpu);
		memGraph.setData(mem);

		// The last element of each array is treated as the newest sample, so both arrays must be
		// non-empty.
		setLatestCPUandMem(cpu[cpu.length - 1], mem[mem.length - 1]);
		
		// Bytes 0 to 2 are the CPU 1m/5m/15m values and bytes 3 to 5 the memory ones, each a whole
		// percent; for example, 75 becomes progress 0.75.
		if (loadAverages != null && loadAverages.length >= 6) {
			
			cpuLoadLabel.setVisible(true);
			memLoadLabel.setVisible(true);
			
			StringBuilder tooltip = new StringBuilder();
			for (int i = 0; i < 3; i++) {
				double value = loadAverages[i] / 100.0;
				cpuProgress[i].setProgress(value);
				if (i == 0)
					tooltip.append("1m: ");
				else if (i == 1)
					tooltip.append("  5m: ");
				else
					tooltip.append("  15m: ");
				// Converts the fraction back to a whole percent for the tooltip by truncating.
				long decimals = (long) (value * 100);
				tooltip.append(decimals).append("%");
			}
			cpuLoadLabel.setToolTipText(tooltip.toString());
			
			tooltip = new StringBuilder();
			for (int i = 0; i < 3; i++) {
				double value = loadAverages[i + 3] / 100.0;
				memProgress[i].setProgress(value);
				if (i == 0)
					tooltip.append("1m: ");
				else if (i == 1)
					tooltip.append("  5m: ");
				else
					tooltip.append("  15m: ");
				long decimals = (long) (value * 100);
				tooltip.append(decimals).append("%");			
			}
			memLoadLabel.setToolTipText(tooltip.toString());
		
		} else {
			// With null or fewer than six bytes, the rings are hidden, but the graphs and value
			// labels have still been updated above.
			cpuLoadLabel.setVisible(false);
			memLoadLabel.setVisible(false);
		}
		
	}

}
