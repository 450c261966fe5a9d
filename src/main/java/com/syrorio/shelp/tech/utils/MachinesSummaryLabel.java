/*
 * Shows the picked machines and machine groups as a strip of icon tags inside one JPanel, which
 * callers place through getRootComponent. setPickedMachinesAndGroups stores both arrays, chooses a
 * single-row FlowLayout or a WrapLayout, and then calls initUI, which rebuilds every tag from
 * those arrays. Under a limit, each machine and group gets its own named tag. Once the combined
 * count reaches maxElements, the panel instead shows at most two count tags, one for machines and
 * one for groups. A maxElements of -1 means no limit.
 */
package com.syrorio.shelp.tech.utils;

import com.syrorio.shelp.common.Language;
import com.syrorio.shelp.proxy.types.Machine;
import com.syrorio.shelp.tech.access.model.machine.MachineGroup;

import java.awt.Color;
import java.awt.Component;
import java.awt.FlowLayout;

import javax.swing.JPanel;
import javax.swing.border.Border;

import utils.swing.customlaf.SHBorderFactory;
import utils.swing.customlaf.SHStyle;
import utils.swing.images.ImageLoader;
import utils.swing.layout.WrapLayout;

public class MachinesSummaryLabel
{
	/**
	 * Upper bound on tags before switching to count tags; -1 disables the limit.
	 */
	private int maxElements = -1;
	
	
	private JPanel rootComponent;
	private Machine[] machines;
	private MachineGroup[] machineGroups;
	private boolean oneLine;
	
	private Color tagColor = SHStyle.PANEL_BACKGROUND_BLUE;
	
	/**
	 * Shared by every tag, so each tag gets the same right and top spacing.
	 */
	private Border labelBorder = SHBorderFactory.createEmptyBorder(5,0,0,5);
	
	public MachinesSummaryLabel(boolean oneLine, int maxElements)
	{
		rootComponent = new JPanel();
		this.oneLine = oneLine;
		
		this.maxElements = maxElements;
	}
	
	/**
	 * Either array may be null, which counts as empty; this replaces anything shown before.
	 */
	public void setPickedMachinesAndGroups(Machine[] machines, MachineGroup[] machineGroups)
	{
		//Set the picked machines and machine groups data prior to initUI() call:
		this.machineGroups = machineGroups;
		this.machines = machines;
		
		if(oneLine)
		{
			rootComponent.setLayout(new FlowLayout(FlowLayout.LEFT,0,0));
		}
		else
		{
			rootComponent.setLayout(new WrapLayout(0, 0, 0));
		}
		
		initUI();
	}
	
	/**
	 * set the color of the text tags 
	 */
	public void setTagColor(Color color)
	{
		// Only tags built by a later initUI use the new color, so call this before
		// setPickedMachinesAndGroups or rebuild afterwards.
		tagColor = color;
	}
	
	public void initUI()
	{	
		//Count number of elements.
		int count = 0;
		if(machines != null)
			count += machines.length;
		if(machineGroups != null)
			count += machineGroups.length;
		
		rootComponent.removeAll();
		// Example: with maxElements 5, three machines and two groups give a count of 5, so the
		// panel shows "3" with the plural machines text and "2" with the plural groups text
		// instead of five name tags.
		if(maxElements != -1 && count >= maxElements)
		{
			//Too many machines/machine groups,
			//Display items as # of items.
			if(machines != null && machines.length > 0)
			{
				SummaryBlobLabel lab;
				// A length of exactly 1 picks the singular translation key and anything larger the
				// plural one.
				if(machines.length > 1)
				{
					lab = new SummaryBlobLabel(machines.length + " " + Language.get("MACHINES_SHORT"), ImageLoader.getImageIcon("images/svg/technology/screen.svg,16"), tagColor);
				}
				else
				{
					lab = new SummaryBlobLabel(machines.length + " " + Language.get("MACHINE_SHORT"), ImageLoader.getImageIcon("images/svg/technology/screen.svg,16"), tagColor);
				}
				// Tags copy the panel's background at build time, so a later setBackground reaches
				// existing tags only after a rebuild.
				lab.setBackground(rootComponent.getBackground());
				lab.setBorder(labelBorder);
				rootComponent.add(lab);
			}
			
			//Display machine groups
			if(machineGroups != null && machineGroups.length > 0)
			{
				SummaryBlobLabel lab;
				if(machineGroups.length > 1)
				{
					lab = new SummaryBlobLabel(machineGroups.length + " " + Language.get("MACHINE_GROUPS_SHORT"), ImageLoader.getImageIcon("images/svg/general/machine-group.svg,16"),tagColor);
				}
				else
				{
					lab = new SummaryBlobLabel(machineGroups.length + " " + Language.get("MACHINE_GROUP_SHORT"), ImageLoader.getImageIcon("images/svg/general/machine-group.svg,16"),tagColor);
				}
				lab.setBackground(rootComponent.getBackground());
				lab.setBorder(labelBorder);
				rootComponent.add(lab);
			}
		}
		else
		{
			//Display each machine/group independently, counting the displayed elements.
			count = 0;
			// Each machine element and its machine name must be non-null, because the name is read
			// directly.
			if(machines != null && machines.length > 0)
			{
				for(Machine s : machines)
				{
					SummaryBlobLabel lab = new SummaryBlobLabel(s.getMachineName().getName(), ImageLoader.getImageIcon("images/svg/technology/screen.svg,16"), tagColor);
					lab.setBackground(rootComponent.getBackground());
					lab.setBorder(labelBorder);
					rootComponent.add(lab);
					count++;
					if(maxElements != -1 && count > maxElements)
						break;
				}
			}
			// Groups are added only while the running count is under the limit, so machines always
			// come first.
			if((maxElements == -1) || (count < maxElements)) //Skip groups once max elements has been reached
			{
				if(machineGroups != null && machineGroups.length > 0)
				{
					for(MachineGroup s : machineGroups)
					{
						SummaryBlobLabel lab = new SummaryBlobLabel(s.groupName, ImageLoader.getImageIcon("images/svg/general/machine-group.svg,16"), tagColor);
						lab.setBackground(rootComponent.getBackground());
						lab.setBorder(labelBorder);
						rootComponent.add(lab);
						count++;
						if(maxElements != -1 && count > maxElements)
							break;
					}
				}
			}
		}
		
		// Children change after the panel may already be shown, so layout and painting must be
		// refreshed.
		rootComponent.revalidate();
		rootComponent.repaint();
	}
	
	public Component getRootComponent()
	{
		return rootComponent;
	}
	
	public void setEnabled(boolean b)
	{
		rootComponent.setEnabled(b);
	}
	
	public void setVisible(boolean b)
	{
		rootComponent.setVisible(b);
	}
	
	public void setBackground(Color c)
	{
		rootComponent.setBackground(c);
	}
}
