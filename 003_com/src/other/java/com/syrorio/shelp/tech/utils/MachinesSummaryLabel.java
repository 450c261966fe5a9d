package com.syrorio.shelp.tech.utils;

import com.syrorio.shelp.common.Language;
import com.syrorio.shelp.proxy.types.Machine;
import com.syrorio.shelp.tech.access.model.machine.MachineGroup;

import java.awt.Color;
import java.awt.Component;

import javax.swing.JPanel;
import javax.swing.border.Border;

import utils.swing.customlaf.SHBorderFactory;
import utils.swing.customlaf.SHStyle;
import utils.swing.customlaf.ScaledFlowLayout;
import utils.swing.images.ImageLoader;
import utils.swing.layout.WrapLayout;

/** 
 *	Displays a tag label featuring an icon, and the name of a machine or machine group. If the number of machines /
 *	machine groups reaches the configured maximum, it summarizes them by instead listing them as "--- machines" and/or "-- machine groups"
 *
 */
public class MachinesSummaryLabel {

	//****** Config //

	private int maxElements = -1;	// -1 means no limit

	//****** UI Components //

	private JPanel rootComponent = new JPanel();

	//****** Data //

	private Machine[] machines;
	private MachineGroup[] machineGroups;
	
	private boolean oneLine = false;	// whether the sum is constrained to be just one line with potential overflow, or multiple lines
	
	//****** Graphics //

	private Color tagColor = SHStyle.PANEL_BACKGROUND_BLUE;
	
	private Border labelBorder = SHBorderFactory.createEmptyBorder(5, 0, 0, 5);

	//********************************************//
	//******************  API  *******************//
	//********************************************//
	
	public MachinesSummaryLabel(boolean oneLine, int maxElements) {
		this.oneLine = oneLine;
		this.maxElements = maxElements;
	}

	public void setPickedMachinesAndGroups(Machine[] machines, MachineGroup[] machineGroups) {
		this.machineGroups = machineGroups;
		this.machines = machines;
		
		// A new layout is installed on every call. The flow layout keeps all tags on one row, and
		// the wrap layout moves them onto further rows.
		if (oneLine)
			rootComponent.setLayout(new ScaledFlowLayout(ScaledFlowLayout.LEFT, 0, 0));
		else
			rootComponent.setLayout(new WrapLayout(WrapLayout.LEFT, 0, 0));
		
		initUI();
	}

	/**
	 * Affects only the tags built by the next initUI call.
	 */
	public void setTagColor(Color color) {
		tagColor = color;
	}

	//*********************************************//
	//******************  LOGIC  ******************//
	//*********************************************//


	/* Populates the UI given data */
	public void initUI() {
		// count total elements
		int count = 0;
		if (machines != null) count += machines.length;
		if (machineGroups != null) count += machineGroups.length;

		// Clears the earlier tags so that repeated calls replace them instead of adding to them.
		rootComponent.removeAll();

		// Summary mode starts at the limit itself. With maxElements 5, three machines plus two
		// groups show as "3 machines" and "2 machine groups" tags. A limit of 0 always summarizes,
		// and with no items the panel is left empty.
		if (maxElements != -1 && count >= maxElements) {

			// display summary tags

			if (machines != null && machines.length > 0) {
				SummaryBlobLabel currLabel;
				// The singular key is used for exactly one machine and the plural key for more.
				if (machines.length > 1) {
					currLabel = new SummaryBlobLabel(
							machines.length + " " + Language.get("MACHINES_SHORT"),
							ImageLoader.getImageIcon("images/svg/technology/screen.svg,16")
							, tagColor
					);
				} else {
					currLabel = new SummaryBlobLabel(
							machines.length + " " + Language.get("MACHINE_SHORT"),
							ImageLoader.getImageIcon("images/svg/technology/screen.svg,16")
							, tagColor
					);
				}
				// The tag copies the panel background as it is at build time. A later
				// setBackground reaches existing tags only after initUI runs again.
				currLabel.setBackground(rootComponent.getBackground());
				currLabel.setBorder(labelBorder);
				rootComponent.add(currLabel);
			}
			if (machineGroups != null && machineGroups.length > 0) {
				SummaryBlobLabel currLabel;
				if (machineGroups.length > 1) {
					currLabel = new SummaryBlobLabel(
							machineGroups.length + " " + Language.get("MACHINE_GROUPS_SHORT"),
							ImageLoader.getImageIcon("images/svg/general/machine-group.svg,16")
							, tagColor
					);
				} else {
					currLabel = new SummaryBlobLabel(
							machineGroups.length + " " + Language.get("MACHINE_GROUP_SHORT"),
							ImageLoader.getImageIcon("images/svg/general/machine-group.svg,16")
							, tagColor
					);
				}
				currLabel.setBackground(rootComponent.getBackground());
				currLabel.setBorder(labelBorder);
				rootComponent.add(currLabel);
			}

		} else {

			// display items; count again only those actually added
			count = 0;

			if (machines != null && machines.length > 0) {
				SummaryBlobLabel currLabel;
				// Every element needs a non-null machine name, or building its tag throws.
				for (Machine m : machines) {
					currLabel = new SummaryBlobLabel(
							m.getMachineName().getName(),
							ImageLoader.getImageIcon("images/svg/technology/screen.svg,16")
							, tagColor
					);
					currLabel.setBackground(rootComponent.getBackground());
					currLabel.setBorder(labelBorder);
					rootComponent.add(currLabel);
					count++;

					if (maxElements != -1 && count > maxElements) break;
				}
			}
			if (maxElements == -1 || count < maxElements) {
				if (machineGroups != null && machineGroups.length > 0) {
					SummaryBlobLabel currLabel;
					for (MachineGroup g : machineGroups) {
						currLabel = new SummaryBlobLabel(
								g.groupName,
								ImageLoader.getImageIcon("images/svg/general/machine-group.svg,16")
								, tagColor
						);
						currLabel.setBackground(rootComponent.getBackground());
						currLabel.setBorder(labelBorder);
						rootComponent.add(currLabel);
						count++;

						if (maxElements != -1 && count > maxElements) break;
					}
				}
			}

		}

		// Needed because removeAll and add do not trigger relayout or repaint by themselves.
		rootComponent.revalidate();
		rootComponent.repaint();
	}

	/** Gets the JComponent for embedding in a parent container. */
	public Component getRootComponent() {
		return rootComponent;
	}

	/** Sets (dis)abled state. */
	public void setEnabled(boolean enabled) {
		rootComponent.setEnabled(enabled);
	}

	/** Sets visibility state. */
	public void setVisible(boolean b) {
		rootComponent.setVisible(b);
	}

	/** Sets the (inner) panel background color. */
	public void setBackground(Color innerBorderColor) {
		rootComponent.setBackground(innerBorderColor);
	}


}
