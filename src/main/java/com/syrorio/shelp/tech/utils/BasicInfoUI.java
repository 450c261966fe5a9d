/*
 * Shows a summary of the machine's hardware, with labels for model, serial, processors, memory,
 * disks and two firmware lines, in a two-column grid. The constructor lays out the grid once.
 * initFor fills the labels from a BasicInfo and can be called again, because it rebuilds the disk
 * rows each time. getProcessorSpeed and getMemorySummary turn the raw values into text. The two
 * firmware row titles depend on which platform subtype the BasicInfo is.
 */
package com.syrorio.shelp.tech.utils;

import com.syrorio.shelp.common.Language;

import java.awt.GridBagConstraints;
import java.awt.Insets;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Objects;

import javax.swing.JFrame;
import javax.swing.JLabel;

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
import utils.swing.customlaf.QuaneVikFrame;
import utils.swing.layout.GbPanel;

public class BasicInfoUI
{
	/**
	 * Grid of title and value pairs: titles go in column 1 and values in column 2, with one row
	 * per field.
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
	 * These titles start empty and get their text in initFor, because their meaning depends on the
	 * platform.
	 */
	private JLabel biosTitle1;
	private JLabel biosTitle2;

	public GbPanel getRootComponent()
	{
		return rootComponent;
	}

	public BasicInfoUI()
	{
		initUI();
	}
	
	/**
	 * Called by the constructor; calling it again would add a second set of components to the
	 * grid.
	 */
	public void initUI()
	{
		JLabel modelTitle = new JLabel(Language.get("HARDWARE_MODEL"));
		JLabel serialTitle = new JLabel(Language.get("HARDWARE_SERIAL"));
		JLabel processorsTitle = new JLabel(Language.get("HARDWARE_PROCESSORS"));
		JLabel memoryTitle = new JLabel(Language.get("HARDWARE_MEMORY"));
		JLabel disksTitle = new JLabel(Language.get("HARDWARE_DISKS"));
		
		biosTitle1 = new JLabel();
		biosTitle2 = new JLabel();
		
		modelTitle.setForeground(SHStyle.EXAMPLE_TEXT_COLOR);
		modelTitle.setHorizontalAlignment(JLabel.RIGHT);
		
		serialTitle.setForeground(SHStyle.EXAMPLE_TEXT_COLOR);
		serialTitle.setHorizontalAlignment(JLabel.RIGHT);
		
		processorsTitle.setForeground(SHStyle.EXAMPLE_TEXT_COLOR);
		processorsTitle.setHorizontalAlignment(JLabel.RIGHT);
		
		memoryTitle.setForeground(SHStyle.EXAMPLE_TEXT_COLOR);
		memoryTitle.setHorizontalAlignment(JLabel.RIGHT);
		
		disksTitle.setForeground(SHStyle.EXAMPLE_TEXT_COLOR);
		disksTitle.setHorizontalAlignment(JLabel.RIGHT);
		
		biosTitle1.setForeground(SHStyle.EXAMPLE_TEXT_COLOR);
		biosTitle1.setHorizontalAlignment(JLabel.RIGHT);
		
		biosTitle2.setForeground(SHStyle.EXAMPLE_TEXT_COLOR);
		biosTitle2.setHorizontalAlignment(JLabel.RIGHT);
		
		int Y=0;
		rootComponent.add(modelTitle, 1, Y, 1, 1, 0, 0, GridBagConstraints.EAST, GridBagConstraints.HORIZONTAL);
		rootComponent.add(modelLabel, 2, Y++, 1, 1, 1, 0, GridBagConstraints.WEST, GridBagConstraints.HORIZONTAL);
		
		rootComponent.add(serialTitle, 1, Y, 1, 1, 0, 0, GridBagConstraints.EAST, GridBagConstraints.HORIZONTAL);
		rootComponent.add(serialLabel, 2, Y++, 1, 1, 1, 0, GridBagConstraints.WEST, GridBagConstraints.HORIZONTAL);
		
		// The top inset of 20 opens a gap before the processor group, and the bios rows below use
		// the same gap.
		rootComponent.add(processorsTitle, 1, Y, 1, 1, 0, 0, GridBagConstraints.EAST, GridBagConstraints.HORIZONTAL, new Insets(20,3,3,3));
		rootComponent.add(processorLabel, 2, Y++, 1, 1, 1, 0, GridBagConstraints.WEST, GridBagConstraints.HORIZONTAL, new Insets(20,3,3,3));
		
		rootComponent.add(memoryTitle, 1, Y, 1, 1, 0, 0, GridBagConstraints.EAST, GridBagConstraints.HORIZONTAL);
		rootComponent.add(memoryLabel, 2, Y++, 1, 1, 1, 0, GridBagConstraints.WEST, GridBagConstraints.HORIZONTAL);
		
		rootComponent.add(disksTitle, 1, Y, 1, 1, 0, 0, GridBagConstraints.EAST, GridBagConstraints.HORIZONTAL);
		// Zero insets, so the disk rows nested in this panel line up with the single labels above.
		rootComponent.add(disksPanel, 2, Y++, 1, 1, 1, 0, GridBagConstraints.WEST, GridBagConstraints.HORIZONTAL, new Insets(0,0,0,0));

		rootComponent.add(biosTitle1, 1, Y, 1, 1, 0, 0, GridBagConstraints.EAST, GridBagConstraints.HORIZONTAL, new Insets(20,3,3,3));
		rootComponent.add(biosLabel1, 2, Y++, 1, 1, 1, 0, GridBagConstraints.WEST, GridBagConstraints.HORIZONTAL, new Insets(20,3,3,3));
		
		rootComponent.add(biosTitle2, 1, Y, 1, 1, 0, 0, GridBagConstraints.EAST, GridBagConstraints.HORIZONTAL);
		rootComponent.add(biosLabel2, 2, Y++, 1, 1, 1, 0, GridBagConstraints.WEST, GridBagConstraints.HORIZONTAL);
	}
	
	public void initFor(BasicInfo basicInfo)
	{
		// A null input leaves whatever the labels showed before.
		if (basicInfo == null) return;
				
		StringBuilder modelTextBuffer = new StringBuilder();
		if (basicInfo.computerModelName != null) modelTextBuffer.append(basicInfo.computerModelName.trim());
		
		// The parentheses hold the manufacturer and/or identifier, for example name "X1" with
		// identifier "ABC" gives "X1 (ABC)".
		if (basicInfo.computerModelManufacturer != null || basicInfo.computerModelIdentifier != null) {
			modelTextBuffer.append(" (");
		
			if (basicInfo.computerModelManufacturer != null) modelTextBuffer.append(basicInfo.computerModelManufacturer.trim());
			if (basicInfo.computerModelIdentifier != null)
			{
				if (basicInfo.computerModelManufacturer != null) modelTextBuffer.append(", ");
				modelTextBuffer.append(basicInfo.computerModelIdentifier.trim());
			}
			
			modelTextBuffer.append(")");
		}
		
		String modelText = modelTextBuffer.toString();
		// Removes the serial wherever it appears, since it has its own row. The replaces below
		// then tidy the separators left behind: "X1 (Maker, S1)" with serial "S1" becomes "X1
		// (Maker, )" and then "X1 (Maker)".
		if (basicInfo.serial != null) modelText = modelText.replace(basicInfo.serial, "");
		modelText = modelText.replace("(,", "(");
		modelText = modelText.replace(", )", ")");
		modelText = modelText.replace("()", "");
		
		modelLabel.setText(modelText);
		
		// Only the first processor's details are shown; the count gives how many there are. For
		// example, 2 processors with 4 cores each on 64-bit give "<speed> P (2, 4 cores, 64bit)".
		if (basicInfo.getProcessorCount() > 0) {
			ProcessorConfig config = basicInfo.processorConfig[0];
			
			StringBuilder result = new StringBuilder();
			
			String speed = getProcessorSpeed(config);
			if (speed != null)
			{
				result.append(speed).append(" ");
			}
			
			result.append(config.processorName);
			result.append(" (");
			result.append(basicInfo.getProcessorCount());
			// A core count of 0 means it is unknown, so the core part is left out.
			if (config.coreCount > 0)
			{
				result.append(", ").append(config.coreCount);
				if (config.coreCount == 1) result.append(" core");
				else result.append(" cores");
			}
			
			if (config.is64bit) result.append(", 64bit");
			else result.append(", 32bit");
			
			result.append(")");
			
			processorLabel.setText(result.toString());
		} else {
			processorLabel.setText("");
		}

		serialLabel.setText(basicInfo.serial);
		memoryLabel.setText(getMemorySummary(basicInfo.memoryConfig));
		
		// Clears the rows from an earlier call before adding one row per disk.
		disksPanel.removeAll();
		
		int Y=0;
		for (DiskConfig config : basicInfo.diskConfig) {
			StringBuilder label = new StringBuilder();
			label.append(DataUtil.getSensibleSize(config.capacityBytes));
			if (config.type != null) label.append(" ").append(config.type);
			
			if (config.deviceName != null) label.append(", ").append(config.deviceName);
			if (config.disk != null || config.mediaName != null) 
			{
				label.append(" (");
				
				// For example, device "sda", disk "sda" and media "M" give "…, sda (M)" instead of
				// repeating "sda".
				if (config.deviceName != null && config.disk != null && config.deviceName.equals(config.disk)) {
					// if the device name is identical to the disk name, don't bother saying them both
					label.append(config.mediaName);
				} else {
					if (config.disk == null) {
						label.append(config.mediaName);
					} else if (config.mediaName == null) {
						label.append(config.disk);
					} else {
						label.append(config.disk).append(", ").append(config.mediaName);
					}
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
		
		// Any other subtype leaves both titles as they were, which is empty if this is the first
		// call.
		if (basicInfo instanceof WindowsBasicInfo || basicInfo instanceof LinuxBasicInfo) {
			biosTitle1.setText(Language.get("HARDWARE_BIOS"));
			biosTitle2.setText(Language.get("HARDWARE_RELEASE_DATE"));
		} else if (basicInfo instanceof OSXBasicInfo) {
			biosTitle1.setText(Language.get("HARDWARE_BOOT_ROM"));
			biosTitle2.setText(Language.get("HARDWARE_SMV_VERSION"));
		}

		rootComponent.repaint();
	}
	
	public String getProcessorSpeed(ProcessorConfig processorConfig)
	{
		double speedHz = processorConfig.processorSpeedHz;
		
		// A speed of 0 means it is unknown, and the caller then leaves out the speed prefix.
		if (speedHz == 0) return null;
		else return DataUtil.getSensibleSpeed(speedHz);
	}
	
	/**
	 * Groups modules by type plus speed and adds up their capacities, keeping the order in which
	 * each group first appears. For example, modules A 8 GB, B 4 GB and A 8 GB give the size of 16
	 * GB with A's key, then 4 GB with B's key. The array must not be null.
	 */
	public String getMemorySummary(MemoryConfig[] allMemory)
	{
		ArrayList<MemoryConfig> configs = new ArrayList();
		for (MemoryConfig config : allMemory) configs.add(config);
		Collections.reverse(configs); // reversed so that removing from the end processes the configs in their original order
		
		StringBuilder summary = new StringBuilder();
		
		while (configs.size() > 0)
		{
			String key = null;
			
			// Takes the next module in its original order; this module's key starts a group.
			MemoryConfig config = configs.remove(configs.size() - 1);
			
			long size = config.capacityBytes;
			
			key = config.type;
			if (config.speedHz > 0) key += " " + DataUtil.getSensibleSpeed(config.speedHz);
			
			// Goes through the list backwards, so removing index i does not move the entries still
			// to be visited.
			for (int i=configs.size()-1; i>=0; i--)
			{
				MemoryConfig newConfig = configs.get(i);
				
				String newKey;
				if (newConfig.speedHz > 0) newKey = newConfig.type + " " + DataUtil.getSensibleSpeed(newConfig.speedHz);
				else newKey = newConfig.type;
				// Objects.equals allows a null type, so modules whose key is null are grouped
				// together too.
				if (!Objects.equals(newKey, key)) continue;
				
				size += newConfig.capacityBytes;
				configs.remove(i);
			}
			
			if (summary.length() > 0) summary.append(", ");
			summary.append(DataUtil.getSensibleSize(size)).append(" ").append(key);
		}
		
		return summary.toString();
	}
	
	/**
	 * Manual test harness that shows this panel filled with the current machine's information.
	 */
	public static void main(String[] args) throws IOException
	{
		Language.loadTranslations();
		
		JFrame frame = QuaneVikFrame.getTestFrame();
		
		BasicInfoUI infoUI = new BasicInfoUI();
		
		frame.getContentPane().add(infoUI.getRootComponent());
		frame.setVisible(true);
		
		BasicInfo info = BasicInfo.getBasicInfo();
		
		infoUI.initFor(info);
	}
}
