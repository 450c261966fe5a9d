/*
 * Builds one panel row of CPU and memory monitors that mirror each other around the centre. From
 * the left, the columns are the CPU text, CPU history graph and CPU load-average ring, then the
 * memory ring, memory graph and memory text. The large flag picks a lighter graph background,
 * bigger rings and taller graphs, plus a header row of titles. It also switches the text labels to
 * show processor count and total memory, which setLatestCPUandMem reads from the BasicInfo given
 * to setBasicMachineInfo, so that info must be set before setData to appear. setData pushes
 * history arrays into the graphs, writes the newest value as a percentage, and drives the three
 * progress references of each ring from a six-byte load-average array.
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

public class MetricsRow
{
	
	private final boolean large;
	private GbPanel rootComponent = new GbPanel();
	
	private final MiniStatGraphPanel cpuGraph;
	private final MiniStatGraphPanel memGraph;
	
	private CircularProgressIcon cpuLoadAverage;
	private CircularProgressIcon memLoadAverage;
	
	private ProgressRef[] memProgress;
	private ProgressRef[] cpuProgress;
	
	private JLabel cpuLoadLabel;
	private JLabel memLoadLabel;
	private JLabel memLabel;
	private JLabel memTitle;
	private JLabel cpuLabel;
	private JLabel cpuTitle;
	
	private BasicInfo info;
	
	
	/**
	 * The light background is used only for large rows. initUI must run after both graphs exist
	 * because it lays them out.
	 */
	public MetricsRow(boolean large)
	{
		this.large = large;
		Color bg = AccessStyle.MINISTAT_BG;
		if(large)
		{
			bg = AccessStyle.MINISTAT_BG_LIGHT;
		}
		cpuGraph = new MiniStatGraphPanel(new MiniStatGraph(bg, MiniStatGraph.GREEN,100.0));
		memGraph = new MiniStatGraphPanel(new MiniStatGraph(bg, MiniStatGraph.BLUE,100.0));
		initUI(large);
	}
	
	public JPanel getRootComponent()
	{
		return rootComponent;
	}
	
	public void initUI(final boolean large)
	{
		final Color background = new Color(242,242,242);
		// Maps a ring value to a color: below 0.8 keeps the base color, from 0.8 to below 0.9 is
		// orange, and 0.9 or above is red. For example, 0.85 gives orange.
		ColorProvider greenProvider = new ColorProvider()
		{
			@Override
			public Color nextColor(double value)
			{
				if(value < 0.8)
				{
					return AccessStyle.MINISTAT_GREEN;
				}
				else if(value < 0.9)
				{
					return AccessStyle.MINISTAT_ORANGE;
				}
				return AccessStyle.MINISTAT_RED;
			}

			@Override
			public Color nextBackgroundColor(double value)
			{
				return background;
			}
		
		};
		ColorProvider blueProvider = new ColorProvider()
		{
			@Override
			public Color nextColor(double value)
			{
				if(value < 0.8)
				{
					return AccessStyle.MINISTAT_BLUE;
				}
				else if(value < 0.9)
				{
					return AccessStyle.MINISTAT_ORANGE;
				}
				return AccessStyle.MINISTAT_RED;
			}
			
			@Override
			public Color nextBackgroundColor(double value)
			{
				return background;
			}

		
		};
		
		// The ring side is 72 or 48 scaled pixels, and its arc thickness is 18 or 12.
		int min = large ? QuaneVikLookAndFeel.scale(72) : QuaneVikLookAndFeel.scale(48);
		int barWidth = large ? QuaneVikLookAndFeel.scale(18) : QuaneVikLookAndFeel.scale(12);
		
		// Three references per ring hold the 1, 5 and 15 minute averages that setData fills by
		// index.
		cpuProgress = new ProgressRef[]{new ProgressRef(), new ProgressRef(), new ProgressRef()};
		memProgress = new ProgressRef[]{new ProgressRef(), new ProgressRef(), new ProgressRef()};
		
		cpuLoadAverage = new CircularProgressIcon(min, min, greenProvider);
		memLoadAverage = new CircularProgressIcon(min, min, blueProvider);
		
		cpuLoadAverage.setRemoveWhenDone(false);
		memLoadAverage.setRemoveWhenDone(false);
		
		cpuLoadAverage.setArcDimensions(barWidth,QuaneVikLookAndFeel.scale(2));
		memLoadAverage.setArcDimensions(barWidth,QuaneVikLookAndFeel.scale(2));
		
	
		cpuLoadAverage.setBaseColorOnValue(true);
		memLoadAverage.setBaseColorOnValue(true);
		
		cpuLoadLabel = new JLabel(cpuLoadAverage);
		memLoadLabel = new JLabel(memLoadAverage);
		
		memLoadAverage.setUpdateComponent(memLoadLabel);
		cpuLoadAverage.setUpdateComponent(cpuLoadLabel);
		
		// Both rings have the same dimensions, so the CPU ring's size fixes both labels and keeps
		// them from collapsing when empty.
		Dimension size = new Dimension(cpuLoadAverage.getIconWidth(),cpuLoadAverage.getIconHeight());
		cpuLoadLabel.setMinimumSize(size);
		memLoadLabel.setMinimumSize(size);
		
		cpuLoadLabel.setPreferredSize(size);
		memLoadLabel.setPreferredSize(size);
		
		for(ProgressRef ref : cpuProgress)
		{
			cpuLoadAverage.addProgressRef(ref);
		}
		for(ProgressRef ref : memProgress)
		{
			memLoadAverage.addProgressRef(ref);
		}
		
		// Large graphs get only a fixed height and take their width from the grid weight. Small
		// graphs are pinned to 150 by 60 scaled pixels.
		if(large)
		{
			SwingUtil.setHeight(cpuGraph, QuaneVikLookAndFeel.scale(90));
			SwingUtil.setHeight(memGraph, QuaneVikLookAndFeel.scale(90));
		}
		else
		{
			size = new Dimension(QuaneVikLookAndFeel.scale(150),QuaneVikLookAndFeel.scale(60));
			cpuGraph.setSize(size);
			memGraph.setSize(size);
			
			cpuGraph.setPreferredSize(size);
			memGraph.setPreferredSize(size);
			
			cpuGraph.setMinimumSize(size);
			memGraph.setMinimumSize(size);
		}
		
		
		
		cpuLabel = new JLabel();
		memLabel = new JLabel();
		
		// Gives both text labels their placeholder title text before they are styled and measured.
		setLatestCPUandMem(-1,-1);
		
		cpuLabel.setForeground(SHStyle.EXAMPLE_TEXT_COLOR);
		memLabel.setForeground(SHStyle.EXAMPLE_TEXT_COLOR);
		
		cpuLabel.setHorizontalAlignment(JLabel.CENTER);
		memLabel.setHorizontalAlignment(JLabel.CENTER);
		
		int X = 0;
		int Y = 0;
		
		if(large)
		{
			cpuTitle = new JLabel(Language.get("CPU_USAGE_TITLE"));
			memTitle = new JLabel(Language.get("MEMORY_USAGE_TITLE"));
			
			SwingUtil.setSizesToWidest(cpuTitle, memTitle);
			
			cpuTitle.setFont(SHStyle.largeFont);
			memTitle.setFont(SHStyle.largeFont);
			
			cpuTitle.setHorizontalAlignment(JLabel.CENTER);
			memTitle.setHorizontalAlignment(JLabel.CENTER);
			
			// The titles sit in columns 1 and 4, directly above the two graphs in the next row.
			rootComponent.add(cpuTitle, 1, Y, 1, 1, 0, 0, GridBagConstraints.WEST, GridBagConstraints.BOTH, new ScaledInsets(0,5,10,5));
			rootComponent.add(memTitle, 4, Y, 1, 1, 0, 0, GridBagConstraints.WEST, GridBagConstraints.BOTH, new ScaledInsets(0,5,10,5));
			
			//Fix width/height of labels so they do not change:
			cpuLabel.setText("<html><p align=center><font size="+QuaneVikLookAndFeel.scale(6)+">"+percentFormat.format(100L)+"</font><br>");
			SwingUtil.setSizesToWidest(cpuLabel, memLabel);
			cpuLabel.setText("");
			X = 0;
			Y++;
		}
		
		// Only the two graphs have horizontal weight 1, so they absorb all extra width while the
		// labels and rings keep their own size.
		rootComponent.add(cpuLabel,X++,Y,1,1,0,1,GridBagConstraints.EAST,GridBagConstraints.BOTH,new ScaledInsets(0,5,0,5));
		rootComponent.add(cpuGraph,X++,Y,1,1,1,1,GridBagConstraints.EAST,GridBagConstraints.BOTH,new ScaledInsets(0,5,0,5));
		rootComponent.add(cpuLoadLabel,X++,Y,1,1,0,1,GridBagConstraints.WEST,GridBagConstraints.VERTICAL,new ScaledInsets(0,5,0,15));
		rootComponent.add(memLoadLabel,X++,Y,1,1,0,1,GridBagConstraints.EAST,GridBagConstraints.VERTICAL,new ScaledInsets(0,15,0,5));
		rootComponent.add(memGraph,X++,Y,1,1,1,1,GridBagConstraints.WEST,GridBagConstraints.BOTH,new ScaledInsets(0,5,0,5));
		rootComponent.add(memLabel,X++,Y,1,1,0,1,GridBagConstraints.WEST,GridBagConstraints.BOTH,new ScaledInsets(0,5,0,5));
		
		// Rewrites the placeholder text, which also replaces the temporary sizing text used in
		// large mode.
		setLatestCPUandMem(-1,-1);
	}
	
	public void setBasicMachineInfo(BasicInfo i)
	{
		info = i;
	}
	
	/**
	 * Field initializers run before the constructor body, so this is ready when the constructor
	 * calls initUI.
	 */
	private final NumberFormat percentFormat = NumberFormat.getPercentInstance();
	/**
	 * A negative value means no sample yet, so the label shows only its title, with each space
	 * turned into a line break so the title stacks.
	 */
	private void setLatestCPUandMem(double cpu, double mem)
	{
		//Set CPU Title
		String cpuTitle;
		if(large)
		{
			// The large CPU title is the processor count with a singular or plural word. It is
			// empty when info is missing or reports no processors.
			if(info != null && info.getProcessorCount() > 0)
			{
				if(info.getProcessorCount() == 1)
				{
					cpuTitle = info.getProcessorCount() + " " + Language.get("HARDWARE_PROCESSOR");
				}
				else
				{
					cpuTitle = info.getProcessorCount() + " " + Language.get("HARDWARE_PROCESSORS");
				}
			}
			else
			{
				cpuTitle = "";
			}
		}
		else
		{
			cpuTitle = Language.get("CPU_USAGE_TITLE");
		}
		
		if(cpu < 0)
		{
			cpuTitle = cpuTitle.replace(" ", "<br>");
			cpuTitle = "<html><p align=center>"+cpuTitle;
		}
		else
		{
			//Round:
			double roundedCpu = Math.round(cpu);
			roundedCpu /= 100;
			cpuTitle = "<html><p align=center><font size="+QuaneVikLookAndFeel.scale(6)+">"+percentFormat.format(roundedCpu)+"</font><br>"+cpuTitle;
		}
		
		cpuLabel.setText(cpuTitle);
		
		//Set Memory title
		String memTitle;
		if(large)
		{
			if(info != null)
			{
				// The large memory title is the formatted total memory, or empty when it is
				// unknown or not positive.
				long total = info.getTotalMemory();
				if(total > 0)
				{
					memTitle = DataSizeFormatter.INSTANCE.getFormattedSize(total);
				}
				else
				{
					memTitle = "";
				}
			}
			else
			{
				memTitle = "";
			}
		}
		else
		{
			memTitle = Language.get("MEMORY_USAGE_TITLE");
		}
		if(mem < 0)
		{
			memTitle = memTitle.replace(" ", "<br>");
			memTitle = "<html><p align=center>"+memTitle;
		}
		else
		{
			//Round:
			double roundedMem = Math.round(mem);
			roundedMem /= 100;
			memTitle = "<html><p align=center><font size="+QuaneVikLookAndFeel.scale(6)+">"+percentFormat.format(roundedMem)+"</font><br>"+memTitle;
		}
		memLabel.setText(memTitle);
	}
	
	/**
	 * The last element of each array is the newest sample, so both arrays must be non-empty or
	 * indexing at length-1 throws.
	 */
	public void setData(double[] cpu, double[] mem, byte[] loadAverages)
	{
		cpuGraph.setData(cpu);
		memGraph.setData(mem);
		setLatestCPUandMem(cpu[cpu.length-1],mem[mem.length-1]);
		
		// Bytes 0 to 2 are the CPU 1, 5 and 15 minute values and bytes 3 to 5 the memory ones. A
		// null or shorter array hides both rings.
		if(loadAverages != null && loadAverages.length >= 6)
		{
			cpuLoadLabel.setVisible(true);
			memLoadLabel.setVisible(true);
			StringBuilder tooltip = new StringBuilder();
			for(int i=0; i<3; i++)
			{
				// Example: a byte of 75 becomes progress 0.75, and the tooltip shows "1m: 75%".
				// Later entries follow with two leading spaces.
				double value = (double) loadAverages[i];
				value /= 100;
				cpuProgress[i].setProgress(value);
				if(i == 0)
				{
					tooltip.append("1m: ");
				}
				else if(i == 1)
				{
					tooltip.append("  5m: ");
				}
				else
				{
					tooltip.append("  15m: ");
				}
				// Converts back to a whole percent by truncation for the tooltip text.
				long decimals = (long) (value*100.0);
				tooltip.append(decimals).append("%");
			}
			
			cpuLoadLabel.setToolTipText(tooltip.toString());
			
			tooltip = new StringBuilder();
			for(int i=0; i<3; i++)
			{
				double value = loadAverages[i+3];
				value /= 100;
				memProgress[i].setProgress(value);
				
				if(i == 0)
				{
					tooltip.append("1m: ");
				}
				else if(i == 1)
				{
					tooltip.append("  5m: ");
				}
				else
				{
					tooltip.append("  15m: ");
				}
				long decimals = (long) (value*100.0);
				tooltip.append(decimals).append("%");
			}
			
			memLoadLabel.setToolTipText(tooltip.toString());
		}
		else
		{
			cpuLoadLabel.setVisible(false);
			memLoadLabel.setVisible(false);
		}
	}
	
}
