/*
 * Shows a two-column hardware summary, with right-aligned titles beside wrapping value labels, for
 * either a mobile device or a computer's BasicInfo. The constructor lays out every row once
 * through initUI. Each initFor overload then hides or shows the rows below the model row, moves
 * onto the Swing event thread if needed, and fills the labels from its input. Processor, memory
 * and disk lines are built as text here, and getMemorySummary merges memory modules with the same
 * type and speed into one total.
 */
package com.syrorio.shelp.tech.utils;

import com.syrorio.shelp.common.Language;
import com.syrorio.shelp.proxy.subservers.customer.APIServerCustomerTypes;

import java.awt.GridBagConstraints;
import java.util.ArrayList;
import java.util.Collections;

import javax.swing.JLabel;
import javax.swing.SwingConstants;
import javax.swing.SwingUtilities;

import utils.osstats.linux.LinuxBasicInfo;
import utils.osstats.osx.OSXBasicInfo;
import utils.osstats.types.BasicInfo;
import utils.osstats.types.DiskConfig;
import utils.osstats.types.MemoryConfig;
import utils.osstats.types.ProcessorConfig;
import utils.osstats.windows.WindowsBasicInfo;
import utils.progtools.DataUtil;
import utils.swing.components.ColorPropagatingGBPanel;
import utils.swing.components.JWrapTextPaneLabel;
import utils.swing.customlaf.SHStyle;
import utils.swing.customlaf.ScaledInsets;
import utils.swing.layout.GbPanel;

public class BasicInfoUI {
	/**
	 * The initFor loops reach this panel's children by index, so the order of adds in initUI
	 * matters.
	 */
	private GbPanel rootComponent = new ColorPropagatingGBPanel(new ScaledInsets(3, 3, 3, 3));

	private JWrapTextPaneLabel modelLabel = new JWrapTextPaneLabel(true);
	private JWrapTextPaneLabel processorLabel = new JWrapTextPaneLabel(true);
	private JWrapTextPaneLabel memoryLabel = new JWrapTextPaneLabel(true);
	private JWrapTextPaneLabel serialLabel = new JWrapTextPaneLabel(true);
	private GbPanel disksPanel = new GbPanel(new ScaledInsets(3, 3, 3, 3));
	private JWrapTextPaneLabel biosLabel1 = new JWrapTextPaneLabel(true);
	private JWrapTextPaneLabel biosLabel2 = new JWrapTextPaneLabel(true);
	/**
	 * These are fields, unlike the other titles, because their text depends on the BasicInfo
	 * subtype and is set only in initFor.
	 */
	private JLabel biosTitle1, biosTitle2;

	public GbPanel getRootComponent() {
		return rootComponent;
	}

	public BasicInfoUI() {
		initUI();
	}

	/**
	 * Must run only once per instance, because a second call would append a duplicate set of rows.
	 * Children are added as title/label pairs with the model row first, so indices 0 and 1 are the
	 * row that initFor never hides.
	 */
	public void initUI() {
		JLabel modelTitle = new JLabel(Language.get("HARDWARE_MODEL"));
		JLabel serialTitle = new JLabel(Language.get("HARDWARE_SERIAL"));
		JLabel processorsTitle = new JLabel(Language.get("HARDWARE_PROCESSORS"));
		JLabel memoryTitle = new JLabel(Language.get("HARDWARE_MEMORY"));
		JLabel disksTitle = new JLabel(Language.get("HARDWARE_DISKS"));
		biosTitle1 = new JLabel();
		biosTitle2 = new JLabel();

		modelTitle.setForeground(SHStyle.EXAMPLE_TEXT_COLOR);
		modelTitle.setHorizontalAlignment(SwingConstants.RIGHT);

		serialTitle.setForeground(SHStyle.EXAMPLE_TEXT_COLOR);
		serialTitle.setHorizontalAlignment(SwingConstants.RIGHT);

		processorsTitle.setForeground(SHStyle.EXAMPLE_TEXT_COLOR);
		processorsTitle.setHorizontalAlignment(SwingConstants.RIGHT);

		memoryTitle.setForeground(SHStyle.EXAMPLE_TEXT_COLOR);
		memoryTitle.setHorizontalAlignment(SwingConstants.RIGHT);

		disksTitle.setForeground(SHStyle.EXAMPLE_TEXT_COLOR);
		disksTitle.setHorizontalAlignment(SwingConstants.RIGHT);

		biosTitle1.setForeground(SHStyle.EXAMPLE_TEXT_COLOR);
		biosTitle1.setHorizontalAlignment(SwingConstants.RIGHT);

		biosTitle2.setForeground(SHStyle.EXAMPLE_TEXT_COLOR);
		biosTitle2.setHorizontalAlignment(SwingConstants.RIGHT);

		// Both cells of a row share Y, and Y advances only after the value cell, so each pair sits
		// on its own grid row.
		int Y = 0;
		rootComponent.add(modelTitle, 1, Y, 1, 1, 0, 0, GridBagConstraints.EAST, GridBagConstraints.HORIZONTAL);
		rootComponent.add(modelLabel, 2, Y++, 1, 1, 1, 0, GridBagConstraints.WEST, GridBagConstraints.HORIZONTAL);

		rootComponent.add(serialTitle, 1, Y, 1, 1, 0, 0, GridBagConstraints.EAST, GridBagConstraints.HORIZONTAL);
		rootComponent.add(serialLabel, 2, Y++, 1, 1, 1, 0, GridBagConstraints.WEST, GridBagConstraints.HORIZONTAL);

		// The 20-unit top inset separates the processor group from the rows above it; the first
		// BIOS row uses the same gap.
		rootComponent.add(processorsTitle, 1, Y, 1, 1, 0, 0, GridBagConstraints.EAST, GridBagConstraints.HORIZONTAL, new ScaledInsets(20, 3, 3, 3));
		rootComponent.add(processorLabel, 2, Y++, 1, 1, 1, 0, GridBagConstraints.WEST, GridBagConstraints.HORIZONTAL, new ScaledInsets(20, 3, 3, 3));

		rootComponent.add(memoryTitle, 1, Y, 1, 1, 0, 0, GridBagConstraints.EAST, GridBagConstraints.HORIZONTAL);
		rootComponent.add(memoryLabel, 2, Y++, 1, 1, 1, 0, GridBagConstraints.WEST, GridBagConstraints.HORIZONTAL);

		rootComponent.add(disksTitle, 1, Y, 1, 1, 0, 0, GridBagConstraints.NORTHEAST, GridBagConstraints.HORIZONTAL);
		rootComponent.add(disksPanel, 2, Y++, 1, 1, 1, 0, GridBagConstraints.WEST, GridBagConstraints.HORIZONTAL, new ScaledInsets(0, 0, 0, 0));

		rootComponent.add(biosTitle1, 1, Y, 1, 1, 0, 0, GridBagConstraints.EAST, GridBagConstraints.HORIZONTAL, new ScaledInsets(20, 3, 3, 3));
		rootComponent.add(biosLabel1, 2, Y++, 1, 1, 1, 0, GridBagConstraints.WEST, GridBagConstraints.HORIZONTAL, new ScaledInsets(20, 3, 3, 3));

		rootComponent.add(biosTitle2, 1, Y, 1, 1, 0, 0, GridBagConstraints.EAST, GridBagConstraints.HORIZONTAL);
		rootComponent.add(biosLabel2, 2, Y++, 1, 1, 1, 0, GridBagConstraints.WEST, GridBagConstraints.HORIZONTAL);
	}

	/**
	 * A mobile device shows only the model row: every child from index 2 on is hidden. The model
	 * reads as name then model in brackets, e.g. name " Tab" and model "T1" give "Tab (T1)".
	 */
	public void initFor(APIServerCustomerTypes.MobileDeviceInfo deviceInfo) {
		if (deviceInfo == null)
			return;
		for (int i = 2; i < rootComponent.getComponentCount(); i++) {
			rootComponent.getComponent(i).setVisible(false);
		}

		// Swing components are meant to be changed on the event dispatch thread, so a call from
		// any other thread re-queues itself there and returns at once.
		if (!SwingUtilities.isEventDispatchThread()) {
			SwingUtilities.invokeLater(() -> initFor(deviceInfo));
			return;
		}

		StringBuilder modelTextBuffer = new StringBuilder();
		if (deviceInfo.deviceName != null) {
			modelTextBuffer.append(deviceInfo.deviceName.trim());
		}
		if (deviceInfo.deviceModel != null) {
			modelTextBuffer.append(" (").append(deviceInfo.deviceModel).append(")");
		}
		String modelText = modelTextBuffer.toString();
		modelLabel.setText(modelText);
		rootComponent.repaint();
	}

	/**
	 * Shows every row again and rebuilds the values from basicInfo. BIOS titles change only for
	 * Windows, Linux and OSX subtypes; any other subtype keeps the previous titles.
	 */
	public void initFor(BasicInfo basicInfo) {
		if (basicInfo == null)
			return;
		for (int i = 2; i < rootComponent.getComponentCount(); i++) {
			rootComponent.getComponent(i).setVisible(true);
		}

		if (!SwingUtilities.isEventDispatchThread()) {
			SwingUtilities.invokeLater(() -> initFor(basicInfo));
			return;
		}

		StringBuilder modelTextBuffer = new StringBuilder();
		if (basicInfo.computerModelName != null) {
			modelTextBuffer.append(basicInfo.computerModelName.trim());
		}

		if (basicInfo.computerModelManufacturer != null || basicInfo.computerModelIdentifier != null) {
			modelTextBuffer.append(" (");
			if (basicInfo.computerModelManufacturer != null) {
				modelTextBuffer.append(basicInfo.computerModelManufacturer.trim());
			}
			if (basicInfo.computerModelIdentifier != null) {
				if (basicInfo.computerModelManufacturer != null) {
					modelTextBuffer.append(", ");
				}
				modelTextBuffer.append(basicInfo.computerModelIdentifier.trim());
			}
			modelTextBuffer.append(")");
		}

		// Removes the serial from the model text, then tidies the leftover punctuation. E.g. "Box
		// (Acme, S1)" with serial "S1" becomes "Box (Acme, )" and then "Box (Acme)"; "Box (S1)"
		// becomes "Box ()" and then "Box ".
		String modelText = modelTextBuffer.toString();
		if (basicInfo.serial != null) {
			modelText = modelText.replace(basicInfo.serial, "");
		}
		modelText = modelText.replace("(,", "(");
		modelText = modelText.replace(", )", ")");
		modelText = modelText.replace("()", "");

		modelLabel.setText(modelText);

		// Only the first ProcessorConfig is described, while the count in brackets comes from
		// getProcessorCount. With 2 processors of 4 cores, 64bit, the brackets read "(2, 4 cores,
		// 64bit)"; a coreCount of 0 drops the cores part.
		if (basicInfo.getProcessorCount() > 0) {
			ProcessorConfig config = basicInfo.processorConfig[0];
			StringBuilder result = new StringBuilder();
			String speed = getProcessorSpeed(config);
			if (speed != null)
				result.append(speed).append(" ");
			if (config.processorName != null)
				result.append(config.processorName);
			result.append(" (");
			result.append(basicInfo.getProcessorCount());
			if (config.coreCount > 0) {
				result.append(", ").append(config.coreCount);
				if (config.coreCount == 1)
					result.append(" core");
				else
					result.append(" cores");
			}
			if (config.is64bit)
				result.append(", 64bit");
			else
				result.append(", 32bit");
			result.append(")");
			processorLabel.setText(result.toString());
		} else {
			processorLabel.setText("");
		}

		serialLabel.setText(basicInfo.serial);
		memoryLabel.setText(getMemorySummary(basicInfo.memoryConfig));

		// Old disk labels are removed first so that repeated calls don't stack rows. The
		// revalidate below makes the panel lay out the newly added labels.
		disksPanel.removeAll();
		int Y = 0;
		for (DiskConfig config : basicInfo.diskConfig) {
			StringBuilder label = new StringBuilder();
			label.append(DataUtil.formatSensibleCapacity(config.capacityBytes));
			if (config.type != null)
				label.append(" ").append(config.type);
			if (config.deviceName != null)
				label.append(", ").append(config.deviceName);
			if (config.disk != null || config.mediaName != null) {
				label.append(" (");

				// When the disk id equals the device name already printed, only the media name
				// goes in brackets, e.g. device "sda", disk "sda" and media "M" give ", sda (M)".
				// Otherwise the non-null of disk and media name is shown, or both joined by a
				// comma.
				if (config.deviceName != null && config.deviceName.equals(config.disk)) {
					label.append(config.mediaName);
				} else if (config.disk == null) {
					label.append(config.mediaName);
				} else if (config.mediaName == null) {
					label.append(config.disk);
				} else {
					label.append(config.disk).append(", ").append(config.mediaName);
				}
				label.append(")");
			}
			JWrapTextPaneLabel diskLabel = new JWrapTextPaneLabel(true);
			diskLabel.setText(label.toString());
			disksPanel.add(diskLabel, 0, Y++, 1, 1, 1, 0, GridBagConstraints.WEST, GridBagConstraints.HORIZONTAL);
		}
		disksPanel.revalidate();

		biosLabel1.setText(basicInfo.getBiosNameAndVendor());
		biosLabel2.setText(basicInfo.getBiosVersion());

		if (basicInfo instanceof WindowsBasicInfo || basicInfo instanceof LinuxBasicInfo) {
			biosTitle1.setText(Language.get("HARDWARE_BIOS"));
			biosTitle2.setText(Language.get("HARDWARE_RELEASE_DATE"));
		} else if (basicInfo instanceof OSXBasicInfo) {
			biosTitle1.setText(Language.get("HARDWARE_BOOT_ROM"));
			biosTitle2.setText(Language.get("HARDWARE_SMV_VERSION"));
		}

		rootComponent.repaint();
	}

	/**
	 * Returns null for a speed of 0, so the caller drops both the speed and its trailing space.
	 */
	public String getProcessorSpeed(ProcessorConfig processorConfig) {
		double speedHz = processorConfig.processorSpeedHz;
		if (speedHz == 0)
			return null;
		return DataUtil.formatSensibleSpeed(speedHz);
	}

	/**
	 * Modules are grouped by this key: the type, plus the formatted speed when speedHz is
	 * positive, so modules of the same type at different speeds stay apart.
	 */
	private static String getMemoryKey(MemoryConfig config) {
		String key = config.type;
		if (config.speedHz > 0) {
			key += " " + DataUtil.formatSensibleSpeed(config.speedHz);
		}
		return key;
	}

	/**
	 * Sums capacity per memory key and lists one entry per key, in the order each key first
	 * appears in allMemory. An empty array gives an empty string.
	 */
	public static String getMemorySummary(MemoryConfig[] allMemory) {
		ArrayList<MemoryConfig> configs = new ArrayList<>();
		Collections.addAll(configs, allMemory);
		// Reversing lets remove(size - 1) take entries in the original array order.
		Collections.reverse(configs);

		StringBuilder summary = new StringBuilder();
		while (!configs.isEmpty()) {
			MemoryConfig config = configs.remove(configs.size() - 1);
			long size = config.capacityBytes;
			String key = getMemoryKey(config);

			/**
			 * Keep looping backwards and updating the total size
			 */
			for (int i = configs.size() - 1; i >= 0; i--) {
				MemoryConfig newConfig = configs.get(i);
				String newKey = getMemoryKey(newConfig);
				if (newKey.equals(key)) {
					size += newConfig.capacityBytes;
					// Scanning from the end keeps the indices not yet visited valid after a
					// remove. E.g. 4, 8 and 4 GiB modules with keys A, B, A yield A at 8 GiB
					// first, then B at 8 GiB.
					configs.remove(i);
				}
			}

			if (summary.length() > 0)
				summary.append(", ");
			summary.append(DataUtil.formatSensibleCapacity(size)).append(" ").append(key);
		}
		return summary.toString();
	}
}
