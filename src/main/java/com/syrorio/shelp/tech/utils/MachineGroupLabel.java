/*
 * Lays out a left-to-right strip made of an optional icon, group names and an optional machine
 * name, with a separator icon between neighbours. setGroups and setMachineName rebuild the strip
 * from scratch. setIcon affects only strips built afterwards, and setHeight applies to labels
 * whenever they are next sized, with -1 keeping each label's natural height.
 */
package com.syrorio.shelp.tech.utils;

import com.syrorio.shelp.images.Icons;
import com.syrorio.shelp.proxy.types.MachineName;

import java.awt.Color;
import java.awt.Dimension;
import java.awt.FlowLayout;

import javax.swing.Icon;
import javax.swing.JLabel;

import utils.swing.components.ColorPropagatingPanel;
import utils.swing.customlaf.ScaledFlowLayout;
import utils.swing.images.ImageLoader;

public class MachineGroupLabel extends ColorPropagatingPanel {
	private int height = -1;
	private Icon icon;

	/**
	 * A separator precedes every part except the first component, so an icon with groups A and B
	 * gives icon, separator, A, separator, B.
	 */
	private void addGroups(String[] groups) {
		if (icon != null) {
			add(new SameHeightLabel(icon));
		}

		if (groups == null) {
			return;
		}

		for (String group : groups) {
			if (getComponentCount() > 0) {

				add(new SameHeightLabel(ImageLoader.getImageIcon(Icons.GROUP_SEPARATOR)));
			}
			add(new SameHeightLabel(group));
		}

	}

	/**
	 * Applies the colour to current children only; labels added by a later rebuild keep their
	 * default colour.
	 */
	@Override
	public void setForeground(Color foreground) {
		for (int i = 0; i< getComponentCount(); i++) {
			getComponent(i).setForeground(foreground);
		}
	}

	public void setGroups(String[] groups) {
		this.removeAll();
		addGroups(groups);

		revalidate();
		repaint();
	}

	public MachineGroupLabel() {
		setLayout(new ScaledFlowLayout(FlowLayout.LEFT, 0, 0));
	}

	public void setMachineName(MachineName name, boolean includeMachineName) {
		removeAll();

		addGroups(name.getGroup());

		if (includeMachineName) {
			// The same separator rule as addGroups: no separator when the name would be the first
			// component.
			if (getComponentCount() > 0) {
				add(new SameHeightLabel(ImageLoader.getImageIcon(Icons.GROUP_SEPARATOR)));
			}
			JLabel machineName = new SameHeightLabel(name.getName());

			add(machineName);
		}

		revalidate();
		repaint();
	}

	public void setHeight(int height) {
		this.height = height;
	}

	public void setIcon(Icon imageIcon) {
		this.icon = imageIcon;
	}

	class SameHeightLabel extends JLabel {
		public SameHeightLabel(String name) {
			super(name);
		}

		public SameHeightLabel(Icon icon) {
			super(icon);
		}

		@Override
		public Dimension getPreferredSize() {
			Dimension dim = super.getPreferredSize();
			// A fixed height makes icons and text the same height whatever their natural size,
			// while the width stays natural.
			if (height != -1) {
				return new Dimension(dim.width, height);
			}
			return dim;
		}
	}
}
