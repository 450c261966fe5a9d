/*
 * Builds a scrollable diagnostics page, exposed through getRootComponent, that stacks a CPU and
 * memory row, a horizontally scrolling strip of per-disk mini graphs and a hardware details
 * section. Each update appends CPU and memory percentages to 100-slot shifting queues, whose
 * arrays go straight to the row. The disk part is then posted to the Swing event thread: a
 * per-disk entry is created the first time a name appears, and its 50-slot usage queue is pushed
 * to its graph. setMachineBasicInfo fills the hardware section and the row's machine info; the
 * action and no-data callbacks do nothing.
 */
package com.syrorio.sdesktop.client.gui.diag;

import com.syrorio.sdesktop.client.gui.DiagnosticsPanel;
import com.syrorio.shelp.common.Language;
import com.syrorio.shelp.tech.utils.BasicInfoUI;
import com.syrorio.shelp.tech.utils.MetricsRow;
import com.syrorio.shelp.tech.utils.StrippedContentPanel;

import java.awt.Color;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.GridBagConstraints;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.HashMap;

import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.SwingConstants;
import javax.swing.SwingUtilities;

import utils.osstats.Stats;
import utils.osstats.types.BasicInfo;
import utils.swing.MiniStatGraph;
import utils.swing.MiniStatGraphPanel;
import utils.swing.components.JWrapLabel;
import utils.swing.customlaf.SHBorderFactory;
import utils.swing.customlaf.SHStyle;
import utils.swing.customlaf.QuaneVikLookAndFeel;
import utils.swing.formatters.DataSizeFormatter;
import utils.swing.layout.GbPanel;

/**
 * Not a component itself; it implements the StatsInterface of two different DiagnosticsPanel
 * classes and hands out its scroll pane as the root.
 */
public class StatsPanel2 implements ActionListener, DiagnosticsPanel.StatsInterface, com.syrorio.sdesktop.client.gui.diagnostics.DiagnosticsPanel.StatsInterface {
	private JScrollPane rootComponent;
	private GbPanel mainPanel;
	private StrippedContentPanel mainPanelWrapper;
	private MetricsRow cpuAndMemoryRow = new MetricsRow(true);
	private DoubleArrayQueue cpuQueue = new DoubleArrayQueue(100);
	private DoubleArrayQueue memoryQueue = new DoubleArrayQueue(100);
	/**
	 * Per-disk widgets keyed by disk name; entries are only ever added, so a disk that disappears
	 * keeps its graph.
	 */
	private HashMap<String, DiskUI> diskToUsageMap = new HashMap<>();
	private JPanel disksPanel = new JPanel(new FlowLayout(FlowLayout.CENTER, QuaneVikLookAndFeel.scale(10), QuaneVikLookAndFeel.scale(10)));
	private JScrollPane disksPanelPane;
	private final BasicInfoUI hardwareDetails = new BasicInfoUI();

	public StatsPanel2() {
		initUI();
	}

	private void initUI() {
		mainPanel = new GbPanel();
		rootComponent = new JScrollPane(mainPanel);
		rootComponent.setBorder(SHBorderFactory.createEmptyBorder());
		rootComponent.setHorizontalScrollBarPolicy(JScrollPane.HORIZONTAL_SCROLLBAR_NEVER);

		mainPanelWrapper = new StrippedContentPanel(mainPanel, false);

		cpuAndMemoryRow.getRootComponent().setBorder(SHBorderFactory.createEmptyBorder(0, 20, 0, 20));
		disksPanel.setBorder(SHBorderFactory.createEmptyBorder(0, 0, 10, 0));

		mainPanelWrapper.setTopBottomPadding(20);
		mainPanelWrapper.addContent(cpuAndMemoryRow.getRootComponent(), null);
		disksPanelPane = new JScrollPane(disksPanel) {
			// Reports a fixed width of 100 so the disk strip never asks for more room than the
			// page; with the vertical bar off, extra disks are reached through this pane's
			// horizontal scrolling.
			public Dimension getPreferredSize() {
				Dimension d = super.getPreferredSize();
				d.width = 100;
				return d;
			}
		};
		disksPanelPane.setVerticalScrollBarPolicy(JScrollPane.VERTICAL_SCROLLBAR_NEVER);
		disksPanelPane.setBorder(SHBorderFactory.createEmptyBorder());
		mainPanelWrapper.addContent(disksPanelPane, Language.get("DISK_SPACE_TITLE")).setLabelAlignment(SwingConstants.CENTER);
		mainPanelWrapper.addContent(hardwareDetails.getRootComponent(), Language.get("ACCESS_HARDWARE"));
		mainPanelWrapper.addVerticalFiller();
		mainPanelWrapper.setBackgroundColours();
	}

	/**
	 * Widgets and history for one disk: a 50-slot usage queue and the graph that draws it.
	 */
	class DiskUI {
		DoubleArrayQueue dataQueue = new DoubleArrayQueue(50);
		JPanel contentPanel;
		MiniStatGraphPanel graphPanel;
	}

	/**
	 * Returns the entry for the disk's name, building it on first sight and adding it to the strip
	 * as a graph above a wrapped name and a "used / total" label. The capacity text is computed
	 * only here, so later updates change the graph but not that label. The revalidate and repaint
	 * calls on the strip, its scroll pane and the main panel lay out the new entry.
	 */
	private DiskUI getDiskUIFor(Stats.DiskSpaceStatistic diskStat) {
		DiskUI ui = diskToUsageMap.get(diskStat.name);
		if (ui != null) return ui;
		ui = new DiskUI();
		ui.graphPanel = new MiniStatGraphPanel(new MiniStatGraph(Color.white, MiniStatGraph.YELLOW, 100.0));
		ui.graphPanel.setPreferredSize(new Dimension(150, 100));
		GbPanel contentPanel = new GbPanel();
		JLabel nameLabel = new JWrapLabel(diskStat.name);
		JLabel capacityLabel = new JLabel(DataSizeFormatter.INSTANCE.getFormattedSize(diskStat.used) + " / " + DataSizeFormatter.INSTANCE.getFormattedSize(diskStat.free + diskStat.used));
		capacityLabel.setFont(SHStyle.smallerFont);
		capacityLabel.setFont(SHStyle.smallerFont);
		nameLabel.setHorizontalAlignment(SwingConstants.CENTER);
		capacityLabel.setHorizontalAlignment(SwingConstants.CENTER);
		contentPanel.add(ui.graphPanel, 0, 0, 1, 1, 1, 1, GridBagConstraints.CENTER, GridBagConstraints.BOTH);
		contentPanel.add(nameLabel, 0, 1, 1, 1, 1, 0, GridBagConstraints.CENTER, GridBagConstraints.BOTH);
		contentPanel.add(capacityLabel, 0, 2, 1, 1, 1, 0, GridBagConstraints.CENTER, GridBagConstraints.BOTH);

		ui.contentPanel = contentPanel;
		diskToUsageMap.put(diskStat.name, ui);
		disksPanel.add(ui.contentPanel);
		disksPanel.revalidate();
		disksPanel.repaint();
		disksPanelPane.revalidate();
		disksPanelPane.repaint();
		mainPanel.revalidate();
		mainPanel.repaint();
		return ui;
	}

	public void setMachineBasicInfo(BasicInfo info) {
		hardwareDetails.initFor(info);
		cpuAndMemoryRow.setBasicMachineInfo(info);
	}

	public void diagnosticsDataUpdated(final Stats diagnostics) {
		diagnosticsDataUpdated(diagnostics, null);
	}

	/**
	 * CPU and memory are queued on the calling thread, while the disk part is posted to the event
	 * thread, where getDiskUIFor may add components.
	 */
	public void diagnosticsDataUpdated(final Stats diagnostics, byte[] currentLoadAverages) {
		long timestamp = System.currentTimeMillis();
		double cpu = diagnostics.getCpuUsagePercent();
		cpuQueue.add(cpu);
		// Used share of total memory on a 0–100 scale, e.g. 6 used and 2 free gives 75.
		double mem = 100d * diagnostics.getMemoryUsed() / (diagnostics.getMemoryUsed() + diagnostics.getMemoryFree());
		memoryQueue.add(mem);

		// Passes the queues' backing arrays of 100 slots each, oldest first and zero-filled at the
		// front until 100 samples have arrived; currentLoadAverages is null when the one-argument
		// overload is used.
		cpuAndMemoryRow.setData(cpuQueue.array, memoryQueue.array, currentLoadAverages);

		SwingUtilities.invokeLater(new Runnable() {
			public void run() {
				Stats.DiskSpaceStatistic[] diskSpaceStats = diagnostics.getDiskSpaceStatistic();
				for (Stats.DiskSpaceStatistic diskSpaceStat : diskSpaceStats) {
					DiskUI diskUI = getDiskUIFor(diskSpaceStat);
					diskUI.dataQueue.add(diskSpaceStat.getDiskUsagePercent());
					diskUI.graphPanel.setData(diskUI.dataQueue.array);
				}

			}
		});
	}

	public JScrollPane getRootComponent() {
		return rootComponent;
	}

	public void actionPerformed(ActionEvent e) {
	}

	public void setNoDataMessage(String message) {
	}

	/**
	 * Only the scroll pane's own flag changes; its contents are not touched here.
	 */
	public void setEnabled(boolean enabled) {
		rootComponent.setEnabled(enabled);
	}

	public void repaint() {
		rootComponent.repaint();
	}

	/**
	 * Fixed-size history kept right-aligned in array: the newest value is always in the last slot,
	 * and length counts real samples up to the capacity.
	 */
	class DoubleArrayQueue {
		public double[] array;
		public int length = 0;

		public DoubleArrayQueue(int length) {
			array = new double[length];
		}

		// shifts the stored values one slot left and puts the newest value at the end
		public void add(double value) {
			// Moves only the filled tail. For example, capacity 4 holding [0, 0, a, b] with length
			// 2 copies two values one slot left to get [0, a, b, b]; then c overwrites the end,
			// giving [0, a, b, c] and length 3. Once the queue is full, 3 values move and the
			// oldest is dropped.
			int dataToCopy = Math.min(array.length - 1, length);
			System.arraycopy(array, array.length - dataToCopy, array, array.length - dataToCopy - 1, dataToCopy);
			array[array.length - 1] = value;
			length = Math.min(length + 1, array.length);
		}
	}

}
