/*
 * Builds a single left-aligned row of labels: an optional leading icon, then group names with a
 * separator icon between neighbours, and optionally the machine name after another separator.
 * `setGroups` and `setMachineName` each clear the row and rebuild it, then revalidate and repaint.
 * A height set through `setHeight` is forced onto every label's preferred height when layout asks
 * for it.
 */
package com.syrorio.shelp.tech.utils;

import com.syrorio.shelp.images.TechnicianIcons;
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
	/**
	 * -1 means no override, so labels keep their natural height.
	 */
	private int height = -1;
	private Icon icon;
	
	/**
	 * A separator goes in only when something is already present; for example, icon plus {"A","B"}
	 * gives icon, sep, A, sep, B, while no icon gives A, sep, B. A null array leaves only the
	 * icon.
	 */
	private	void addGroups(String[] groups) {
		if(icon!=null) {
			add(new SameHeightLabel(icon));
		}
		
		if(groups ==null) {
			return;
		}
		
		for(String group : groups) {
			if(getComponentCount()>0) {
				add(new SameHeightLabel(ImageLoader.getImageIcon(TechnicianIcons.GROUP_SEPARATOR)));
			}
		
			add(new SameHeightLabel(group));
		}
	}
	
	/**
	 * Passes the color only to the children present now; labels added by a later rebuild do not
	 * receive it.
	 */
	@Override
	public void setForeground(Color foreground) {
		for(int i=0; i< this.getComponentCount();i++) {
			this.getComponent(i).setForeground(foreground);
		}
	}
	
	public void setGroups(String[] groups) {
		removeAll();
		
		addGroups(groups);
		
		revalidate();
		repaint();
	}
	
	public MachineGroupLabel() {
		setLayout(new ScaledFlowLayout(FlowLayout.LEFT,0,0));
	}

	public void setMachineName(MachineName name, boolean includeMachineName) {
		removeAll();
		
		addGroups(name.getGroup());

		if(includeMachineName) {
			if(getComponentCount()>0) {
				add(new SameHeightLabel(ImageLoader.getImageIcon(TechnicianIcons.GROUP_SEPARATOR)));
			}
			
			JLabel machineName = new SameHeightLabel(name.getName()); 
			add(machineName);
		}
		
		revalidate();
		repaint();
	}

	/**
	 * Needs no rebuild, since `SameHeightLabel` reads the field at each layout, but it takes
	 * effect only after the next revalidate.
	 */
	public void setHeight(int height) {
		this.height = height;
	}

	/**
	 * Stored only; the icon shows after the next `setGroups` or `setMachineName`.
	 */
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
			
			if(height != -1) {
				return new Dimension(dim.width, height);
			} else {
				return dim;
			}
		}
	}
}
