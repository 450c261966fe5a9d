/*
 * Shows the picked groups and technicians as tag labels in one panel, groups first with a queue
 * icon and then technicians with a technician icon. setPickedTechsAndGroups stores both arrays,
 * chooses a single-line or wrapping layout and rebuilds. initUI clears the panel and recreates
 * every label from the stored arrays, so calling it again applies a later setTagColor or
 * setBackground. The main method opens a test frame with sample names.
 */
package com.syrorio.shelp.tech.utils;

import com.syrorio.shelp.common.Language;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Component;
import java.awt.FlowLayout;

import javax.swing.JPanel;
import javax.swing.border.Border;

import utils.swing.customlaf.SHBorderFactory;
import utils.swing.customlaf.SHStyle;
import utils.swing.customlaf.QuaneVikFrame;
import utils.swing.images.ImageLoader;
import utils.swing.layout.WrapLayout;

public class TechGroupSummaryLabel {
	private JPanel rootComponent=new JPanel();
	private String[] groupNames;
	private String[] techNames;
	/**
	 * True keeps all tags on one left-aligned line with no gaps; false lets them wrap onto further
	 * lines.
	 */
	private boolean oneLine;
	private Color tagColor=SHStyle.PANEL_BACKGROUND_BLUE;
	private Border labelBorder=SHBorderFactory.createEmptyBorder(5, 0, 0, 5);
	
	public TechGroupSummaryLabel(boolean oneLine) {
		this.oneLine=oneLine;
	}

	/**
	 * Replaces the groups with a single translated all-technicians entry while keeping the stored
	 * technician names.
	 */
	public void setPickedNotifyAll() {
		String[] groupNames = new String[] { Language.get("ALL_TECHNICIANS") };
		setPickedTechsAndGroups(groupNames, techNames);
	}

	public void setPickedTechsAndGroups(String[] groupNames, String[] techNames) {
		this.groupNames = groupNames;
		this.techNames = techNames;
		if(oneLine){
			rootComponent.setLayout(new FlowLayout(FlowLayout.LEFT, 0, 0));
		}else{
			rootComponent.setLayout(new WrapLayout(0, 0, 0));
		}
		initUI();
	}
	
	public void setTagColor(Color c){
		tagColor=c;
	}
	

	public void initUI() {
		// Clearing first makes repeated calls replace the tags rather than append to them.
		rootComponent.removeAll();
		if (groupNames != null && groupNames.length > 0) {
			for (String group : groupNames) {
				SummaryBlobLabel label = new SummaryBlobLabel(group, ImageLoader.getImageIcon("images/svg/users/queue.svg,16"), tagColor);
				// The label copies the panel background at creation time, so a later background
				// change shows on tags only after a rebuild.
				label.setBackground(rootComponent.getBackground());
				label.setBorder(labelBorder);
				rootComponent.add(label);
			}
		}
		if (techNames != null && techNames.length > 0) {
			for (String tech : techNames) {
				SummaryBlobLabel label = new SummaryBlobLabel(tech, ImageLoader.getImageIcon("images/svg/users/technician.svg,16"), tagColor);
				label.setBackground(rootComponent.getBackground());
				label.setBorder(labelBorder);
				rootComponent.add(label);
			}
		}
		
		// Revalidation is needed because the set of children changed, so the layout must be
		// recomputed.
		rootComponent.revalidate();
		rootComponent.repaint();
	}
	
	
	
	public static void main(String[] args) throws Exception {
		Language.loadTranslations();

		QuaneVikFrame frame = QuaneVikFrame.getTestFrame();

		JPanel test = new JPanel(new BorderLayout());
		test.setBackground(Color.white);

		TechGroupSummaryLabel techGroupSummaryLabel = new TechGroupSummaryLabel(true);
		techGroupSummaryLabel.setPickedTechsAndGroups(new String[] { "Group One", "Administrators", "Winners" }, new String[] { "Tech", "Harold", "Marcus","Test Tech" });

		test.add(techGroupSummaryLabel.rootComponent, BorderLayout.NORTH);
		
		frame.getContentPane().add(test);
		frame.setVisible(true);
	}
	
	
	public Component getRootComponent(){
		return rootComponent;
	}

	public void setEnabled(boolean enabled) {
		rootComponent.setEnabled(enabled);
	}
	
	public void setVisible(boolean b){
		rootComponent.setVisible(b);
	}

	/**
	 * Only the root panel changes here; existing tags keep their old background until initUI runs
	 * again.
	 */
	public void setBackground(Color innerBorderColor) {
		rootComponent.setBackground(innerBorderColor);
		
	}

}
