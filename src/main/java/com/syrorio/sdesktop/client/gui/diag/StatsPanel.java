/*
 * Shows CPU, memory and disk usage as three stacked bordered boxes, each pairing a graph with a
 * grid of caption and value labels. Each call to diagnosticsDataUpdated takes one Stats snapshot.
 * It appends a timestamped CPU sample to the bar graph's model, feeds used and free memory into
 * the two slices of the memory pie, and rebuilds the disk list in the combo box. The snapshot's
 * disk array is kept in a field, so updateDiskStats can look up the chosen disk by name and fill
 * the disk pie and labels; it runs after each update and again whenever the combo selection fires
 * actionPerformed. setEnabled carries the enabled state down to every graph and label.
 */
package com.syrorio.sdesktop.client.gui.diag;

import com.syrorio.sdesktop.client.gui.DiagnosticsPanel;
import com.syrorio.shelp.common.Language;

import java.awt.Color;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.GridLayout;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.text.NumberFormat;

import javax.swing.DefaultComboBoxModel;
import javax.swing.JComboBox;
import javax.swing.JLabel;
import javax.swing.JPanel;

import utils.osstats.Stats;
import utils.osstats.types.BasicInfo;
import utils.simplegraphs.SimpleBarGraph;
import utils.simplegraphs.SimplePieChart;
import utils.simplegraphs.TimeValueModel;
import utils.swing.components.RoundBorderPanel;
import utils.swing.customlaf.SHBorderFactory;
import utils.swing.customlaf.SHStyle;
import utils.swing.customlaf.ScaledInsets;
import utils.swing.customlaf.QuaneVikLookAndFeel;

public class StatsPanel extends JPanel implements ActionListener, DiagnosticsPanel.StatsInterface {
	/**
	 * Percent formatter that expects a fraction: it multiplies by 100, so callers divide 0–100
	 * values by 100 first.
	 */
	NumberFormat percentFormat = NumberFormat.getPercentInstance();
	/**
	 * Formatter for byte amounts, set up in the constructor to keep at most two decimals.
	 */
	NumberFormat doubleDigitFormat;

	RoundBorderPanel cpuPanel;
	RoundBorderPanel diskPanel;
	RoundBorderPanel memoryPanel;

	SimpleBarGraph cpuGraph;
	/**
	 * Time series behind cpuGraph; it gains one sample per diagnosticsDataUpdated call.
	 */
	TimeValueModel cpuModel;
	JLabel cpuLabel;
	JLabel idleLabel;
	JLabel cpuAmount;
	JLabel idleAmount;

	SimplePieChart memoryGraph;
	TimeValueModel availableMemory;
	TimeValueModel usedMemory;
	JLabel memoryPercentageLabel;
	JLabel memoryPercentage;
	JLabel memoryUsedLabel;
	JLabel memoryUsedAmount;
	JLabel memoryFreeLabel;
	JLabel memoryFreeAmount;

	SimplePieChart diskGraph;
	JComboBox diskBox;
	TimeValueModel diskUsedSpace;
	TimeValueModel diskFreeSpace;
	JLabel diskPercentageLabel;
	JLabel diskPercentage;
	JLabel diskUsedLabel;
	JLabel diskFreeLabel;
	JLabel diskUsedAmount;
	JLabel diskFreeAmount;



	/**
	 * Every graph, model and label is created before any layout, since the setConstraints calls
	 * below refer to the label fields.
	 */
	public StatsPanel() {
		cpuGraph = new SimpleBarGraph();
		cpuModel = new TimeValueModel(200);
		cpuLabel = new JLabel();
		idleLabel = new JLabel();
		cpuAmount = new JLabel();
		idleAmount = new JLabel();

		memoryGraph = new SimplePieChart();
		availableMemory = new TimeValueModel(1);
		usedMemory = new TimeValueModel(1);
		memoryPercentageLabel = new JLabel();
		memoryPercentage = new JLabel();
		memoryUsedLabel = new JLabel();
		memoryUsedAmount = new JLabel();
		memoryFreeLabel = new JLabel();
		memoryFreeAmount = new JLabel();

		diskGraph = new SimplePieChart();
		diskBox = new JComboBox();
		diskUsedSpace = new TimeValueModel(1);
		diskFreeSpace = new TimeValueModel(1);
		diskPercentageLabel = new JLabel();
		diskPercentage = new JLabel();
		diskUsedLabel = new JLabel();
		diskFreeLabel = new JLabel();
		diskUsedAmount = new JLabel();
		diskFreeAmount = new JLabel();


		doubleDigitFormat = NumberFormat.getNumberInstance();
		doubleDigitFormat.setMaximumFractionDigits(2);

		cpuGraph.setData(cpuModel);
		// Used is added before free in both pies, with red for used and green for free, the same
		// colour passed for both colour arguments.
		memoryGraph.addMetric(usedMemory, Color.red, Color.red);
		memoryGraph.addMetric(availableMemory, Color.green, Color.green);
		diskGraph.addMetric(diskUsedSpace, Color.red, Color.red);
		diskGraph.addMetric(diskFreeSpace, Color.green, Color.green);
		diskGraph.setBorderPie(false);
		memoryGraph.setBorderPie(false);
		diskGraph.setNoDataString(Language.get("NO_DATA_MESSAGE"));
		memoryGraph.setNoDataString(Language.get("NO_DATA_MESSAGE"));
		cpuGraph.setNoDataString(Language.get("NO_DATA_MESSAGE"));
		// Three equal rows hold the CPU, memory and disk boxes in that order; each box is split
		// into two equal columns by its own GridLayout(1,2), graph on the left and stats on the
		// right.
		setLayout(new GridLayout(3,1));

		cpuPanel = new RoundBorderPanel(Language.get("CPU_USAGE_TITLE"));
		cpuPanel.setLayout(new GridLayout(1,2));
		cpuGraph.setBorder(SHBorderFactory.createLineBorder(Color.LIGHT_GRAY));
		cpuGraph.setPreferredSize(QuaneVikLookAndFeel.scale(new Dimension(320,100)));
		cpuPanel.add(cpuGraph);
		JPanel cpuStatsPanel = new JPanel();
		cpuStatsPanel.setBackground(SHStyle.PANEL_BACKGROUND_DARKER);
		GridBagLayout cpuStatsLayout = new GridBagLayout();
		cpuStatsPanel.setLayout(cpuStatsLayout);
		cpuStatsPanel.add(cpuLabel);
		cpuStatsPanel.add(cpuAmount);
		cpuStatsPanel.add(idleLabel);
		cpuStatsPanel.add(idleAmount);
		// The GridBagConstraints arguments are column, row, width, height, x and y weights,
		// anchor, fill (0 is NONE), insets, then 20 and 10 pixels of internal padding. Captions in
		// column 0 anchor EAST and values in column 1 anchor WEST, so each pair meets at the
		// centre line.
		cpuStatsLayout.setConstraints(cpuLabel, new GridBagConstraints(0,0,1,1,1d,1d,GridBagConstraints.EAST,0,new ScaledInsets(0,0,0,0),20,10));
		cpuStatsLayout.setConstraints(cpuAmount, new GridBagConstraints(1,0,1,1,1d,1d,GridBagConstraints.WEST,0,new ScaledInsets(0,0,0,0),20,10));
		cpuStatsLayout.setConstraints(idleLabel, new GridBagConstraints(0,1,1,1,1d,1d,GridBagConstraints.EAST,0,new ScaledInsets(0,0,0,0),20,10));
		cpuStatsLayout.setConstraints(idleAmount, new GridBagConstraints(1,1,1,1,1d,1d,GridBagConstraints.WEST,0,new ScaledInsets(0,0,0,0),20,10));

		cpuLabel.setText(Language.get("CPU_USAGE_LABEL")+": ");
		idleLabel.setText(Language.get("CPU_IDLE_LABEL")+": ");

		cpuPanel.add(cpuStatsPanel);
		add(cpuPanel);

		memoryPanel = new RoundBorderPanel(Language.get("MEMORY_USAGE_TITLE"));
		memoryPanel.setLayout(new GridLayout(1,2));
		memoryPanel.add(memoryGraph);
		memoryGraph.setPreferredSize(QuaneVikLookAndFeel.scale(new Dimension(320,100)));
		memoryGraph.setBorder(SHBorderFactory.createLineBorder(Color.LIGHT_GRAY));

		JPanel memStatsPanel = new JPanel();
		memStatsPanel.setBackground(SHStyle.PANEL_BACKGROUND_DARKER);
		GridBagLayout memStatsLayout = new GridBagLayout();
		memStatsPanel.setLayout(memStatsLayout);
		memStatsPanel.add(memoryPercentageLabel);
		memStatsPanel.add(memoryPercentage);
		memStatsPanel.add(memoryUsedLabel);
		memStatsPanel.add(memoryUsedAmount);
		memStatsPanel.add(memoryFreeLabel);
		memStatsPanel.add(memoryFreeAmount);
		// Same two-column grid as the CPU box, but with three rows and plain Insets instead of
		// ScaledInsets.
		memStatsLayout.setConstraints(memoryPercentageLabel, new GridBagConstraints(0,0,1,1,1d,1d,GridBagConstraints.EAST,0,new Insets(0,0,0,0),20,10));
		memStatsLayout.setConstraints(memoryPercentage, new GridBagConstraints(1,0,1,1,1d,1d,GridBagConstraints.WEST,0,new Insets(0,0,0,0),20,10));
		memStatsLayout.setConstraints(memoryUsedLabel, new GridBagConstraints(0,1,1,1,1d,1d,GridBagConstraints.EAST,0,new Insets(0,0,0,0),20,10));
		memStatsLayout.setConstraints(memoryUsedAmount, new GridBagConstraints(1,1,1,1,1d,1d,GridBagConstraints.WEST,0,new Insets(0,0,0,0),20,10));
		memStatsLayout.setConstraints(memoryFreeLabel, new GridBagConstraints(0,2,1,1,1d,1d,GridBagConstraints.EAST,0,new Insets(0,0,0,0),20,10));
		memStatsLayout.setConstraints(memoryFreeAmount, new GridBagConstraints(1,2,1,1,1d,1d,GridBagConstraints.WEST,0,new Insets(0,0,0,0),20,10));
		memoryPercentageLabel.setText(Language.get("MEMORY_PERCENT")+": ");
		memoryUsedLabel.setText(Language.get("MEMORY_USED")+": ");
		memoryFreeLabel.setText(Language.get("MEMORY_FREE")+": ");

		memoryPanel.add(memStatsPanel);
		add(memoryPanel);

		diskPanel = new RoundBorderPanel(Language.get("DISK_SPACE_TITLE"));
		diskPanel.setLayout(new GridLayout(1,2));
		diskPanel.add(diskGraph);
		diskGraph.setPreferredSize(QuaneVikLookAndFeel.scale(new Dimension(320,100)));
		diskGraph.setBorder(SHBorderFactory.createLineBorder(Color.LIGHT_GRAY));

		JPanel diskStatsPanel = new JPanel();
		diskStatsPanel.setBackground(SHStyle.PANEL_BACKGROUND_DARKER);
		GridBagLayout diskStatsLayout = new GridBagLayout();
		diskStatsPanel.setLayout(diskStatsLayout);
		diskStatsPanel.add(diskBox);
		diskStatsPanel.add(diskPercentageLabel);
		diskStatsPanel.add(diskPercentage);
		diskStatsPanel.add(diskUsedLabel);
		diskStatsPanel.add(diskUsedAmount);
		diskStatsPanel.add(diskFreeLabel);
		diskStatsPanel.add(diskFreeAmount);
		// The disk chooser spans both columns of row 0, which pushes the caption and value pairs
		// down to rows 1 to 3.
		diskStatsLayout.setConstraints(diskBox, new GridBagConstraints(0,0,2,1,1d,1d,GridBagConstraints.CENTER,0,new Insets(0,0,0,0),20,10));
		diskStatsLayout.setConstraints(diskPercentageLabel, new GridBagConstraints(0,1,1,1,1d,1d,GridBagConstraints.EAST,0,new Insets(0,0,0,0),20,10));
		diskStatsLayout.setConstraints(diskPercentage, new GridBagConstraints(1,1,1,1,1d,1d,GridBagConstraints.WEST,0,new Insets(0,0,0,0),20,10));
		diskStatsLayout.setConstraints(diskUsedLabel, new GridBagConstraints(0,2,1,1,1d,1d,GridBagConstraints.EAST,0,new Insets(0,0,0,0),20,10));
		diskStatsLayout.setConstraints(diskUsedAmount, new GridBagConstraints(1,2,1,1,1d,1d,GridBagConstraints.WEST,0,new Insets(0,0,0,0),20,10));
		diskStatsLayout.setConstraints(diskFreeLabel, new GridBagConstraints(0,3,1,1,1d,1d,GridBagConstraints.EAST,0,new Insets(0,0,0,0),20,10));
		diskStatsLayout.setConstraints(diskFreeAmount, new GridBagConstraints(1,3,1,1,1d,1d,GridBagConstraints.WEST,0,new Insets(0,0,0,0),20,10));
		diskPercentageLabel.setText(Language.get("DISK_SPACE_PERCENT")+": ");
		diskUsedLabel.setText(Language.get("DISK_SPACE_USED")+": ");
		diskFreeLabel.setText(Language.get("DISK_SPACE_FREE")+": ");

		diskPanel.add(diskStatsPanel);
		// Any change of selection in the chooser calls actionPerformed, which refreshes the disk
		// pie and labels for the newly chosen name.
		diskBox.addActionListener(this);
		add(diskPanel);
	}

	/**
	 * Disk names from the previous update; null until the first one, and used only to tell whether
	 * the disk count changed.
	 */
	private String[] oldNames = null;
	/**
	 * Latest disk statistics, shared with updateDiskStats. It is assigned before the chooser's
	 * model or selection changes, because a selection change fires actionPerformed, which reads
	 * it.
	 */
	private Stats.DiskSpaceStatistic[] space = null;
	public void diagnosticsDataUpdated(Stats diagnostics) {
		long timestamp = System.currentTimeMillis();

		double cpu = diagnostics.getCpuUsagePercent();
		// CPU arrives on a 0–100 scale and idle is the remainder; both are divided by 100 for the
		// percent formatter, e.g. cpu 37 shows "37%" and idle "63%" in an English locale.
		double idle = 100d - cpu;
		cpuModel.addData(timestamp, cpu);
		cpuAmount.setText(percentFormat.format(cpu/100d));
		idleAmount.setText(percentFormat.format(idle/100d));

		// Used share of total memory on a 0–100 scale, e.g. 3 GiB used and 1 GiB free gives 75,
		// shown as "75%" after the division by 100 below.
		double mem = 100d*diagnostics.getMemoryUsed()/(diagnostics.getMemoryUsed()+diagnostics.getMemoryFree());
		usedMemory.addData(timestamp,diagnostics.getMemoryUsed());
		availableMemory.addData(timestamp,diagnostics.getMemoryFree());
		memoryPercentage.setText(percentFormat.format(mem/100d));
		memoryUsedAmount.setText(formatBytesWithUnits(diagnostics.getMemoryUsed()));
		memoryFreeAmount.setText(formatBytesWithUnits(diagnostics.getMemoryFree()));

		space = diagnostics.getDiskSpaceStatistic();
		// A fresh model is filled every time but installed only on the first update or when the
		// number of disks changes. An update with the same count keeps the existing list and its
		// selection, because names are not compared.
		DefaultComboBoxModel model = new DefaultComboBoxModel();
		String[] newNames = new String[space.length];
		for (int i = 0; i < space.length; i++) {
			newNames[i] = space[i].name;
			model.addElement(space[i].name);
		}
		if (oldNames == null || oldNames.length != space.length) diskBox.setModel(model);
		oldNames = newNames;

		// When nothing is selected but disks exist, the first one is chosen. This also fires
		// actionPerformed, so the disk section can be refreshed twice in one update.
		if (diskBox.getSelectedIndex() == -1 && space.length > 0) {
			diskBox.setSelectedIndex(0);
		}
		updateDiskStats();
		// The disk pie is not repainted here; updateDiskStats repaints it only when a matching
		// disk is found.
		cpuGraph.repaint();
		memoryGraph.repaint();
	}

	public Component getRootComponent() {
		return this;
	}

	/**
	 * Machine details are not shown in this panel, so the call has no effect.
	 */
	public void setMachineBasicInfo(BasicInfo basicInfo) {
	}

	public void actionPerformed(ActionEvent e) {
		updateDiskStats();
	}

	/**
	 * Divides by 1024 up to three times, each step only while the value is still strictly above
	 * 1024, and pairs the result with the matching unit text at up to two decimals. For example,
	 * 1536 gives 1.5 with the KBYTES text and 3221225472 gives 3 with the GBYTES text. Exactly
	 * 1024 stays in bytes, and anything past 1024 GBYTES stays in that unit.
	 */
	private String formatBytesWithUnits(double bytes) {
		String units = Language.get("BYTES");
		if (bytes > 1024d) {
			bytes = bytes/1024d;
			units = Language.get("KBYTES");
		}
		if (bytes > 1024d) {
			bytes = bytes/1024d;
			units = Language.get("MBYTES");
		}
		if (bytes > 1024d) {
			bytes = bytes/1024d;
			units = Language.get("GBYTES");
		}
		return doubleDigitFormat.format(bytes)+" "+units;
	}

	/**
	 * Finds the selected name in the latest disk array, shows its used share and its used and free
	 * amounts, and feeds the pie. It returns with nothing changed when no item is selected or when
	 * the name matches no entry.
	 */
	private void updateDiskStats() {
		long timestamp = System.currentTimeMillis();
		String name = (String) diskBox.getSelectedItem();
		if (name == null) return;
		for (int i = 0; i < space.length; i++) {
			if (space[i].name.equals(name)) {
				// This is already a 0–1 fraction, so unlike the CPU and memory values it goes to
				// the percent formatter undivided; e.g. used 30 and free 70 gives 0.3, shown as
				// "30%".
				double disk = ((double)space[i].used)/(space[i].used+space[i].free);
				diskPercentage.setText(percentFormat.format(disk));
				diskUsedAmount.setText(formatBytesWithUnits(space[i].used));
				diskFreeAmount.setText(formatBytesWithUnits(space[i].free));
				diskUsedSpace.addData(timestamp,space[i].used);
				diskFreeSpace.addData(timestamp,space[i].free);
				diskGraph.repaint();
				return;
			}
		}
	}

	/**
	 * Replaces the no-data text that the constructor set from Language, on all three graphs.
	 */
	public void setNoDataMessage(String message) {
		cpuGraph.setNoDataString(message);
		memoryGraph.setNoDataString(message);
		diskGraph.setNoDataString(message);
	}

	/**
	 * Besides the panel's own flag, turns the graphs grayscale while disabled and sets each box,
	 * label and the chooser one by one, since Swing does not push a container's enabled state to
	 * its children.
	 */
	public void setEnabled(boolean enabled) {
		super.setEnabled(enabled);
		cpuGraph.setGrayScale(!enabled);
		memoryGraph.setGrayScale(!enabled);
		diskGraph.setGrayScale(!enabled);

		cpuPanel.setEnabled(enabled);
		diskPanel.setEnabled(enabled);
		memoryPanel.setEnabled(enabled);

		cpuLabel.setEnabled(enabled);
		idleLabel.setEnabled(enabled);
		cpuAmount.setEnabled(enabled);
		idleAmount.setEnabled(enabled);

		memoryPercentageLabel.setEnabled(enabled);
		memoryPercentage.setEnabled(enabled);
		memoryUsedLabel.setEnabled(enabled);
		memoryUsedAmount.setEnabled(enabled);
		memoryFreeLabel.setEnabled(enabled);
		memoryFreeAmount.setEnabled(enabled);

		diskBox.setEnabled(enabled);
		diskPercentageLabel.setEnabled(enabled);
		diskPercentage.setEnabled(enabled);
		diskUsedLabel.setEnabled(enabled);
		diskFreeLabel.setEnabled(enabled);
		diskUsedAmount.setEnabled(enabled);
		diskFreeAmount.setEnabled(enabled);

	}

}
