/*
 * Shows a list of group names and then technician names as a row of colored rounded tags, each
 * with a group or technician icon, inside one panel that callers place through getRootComponent.
 * Each call to setPickedTechsAndGroups stores both arrays, installs a fresh left-aligned layout (a
 * single scaled flow row when oneLine is set, a wrapping flow otherwise) and rebuilds every tag
 * through initUI. The color and background that initUI reads are copied into each tag when the tag
 * is built.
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
import utils.swing.customlaf.ScaledFlowLayout;
import utils.swing.customlaf.QuaneVikFrame;
import utils.swing.images.ImageLoader;
import utils.swing.layout.WrapLayout;

/**
 * 
 *  Our implementation of label which is used to summarize
 *  a list of technicians and groups. Use this when not using
 *  a JList to provide interactivity.
 *  
 */
public class TechGroupSummaryLabel 
{
	private JPanel rootComponent = new JPanel();
	private String[] groupNames;
	private String[] techNames;
	/**
	 * Chosen once in the constructor; it picks the layout that every later setPickedTechsAndGroups
	 * call installs.
	 */
	private boolean oneLine;
	
	/**
	 * Read only while tags are built, so changing it through setTagColor recolors nothing until
	 * initUI runs again.
	 */
	private Color tagColor = SHStyle.PANEL_BACKGROUND_BLUE;
	
	private Border labelBorder = SHBorderFactory.createEmptyBorder(5, 0, 0, 5);
	
	public TechGroupSummaryLabel(boolean oneLine)
	{
		this.oneLine = oneLine;
	}
	
	public void setPickedNotifyAll()
	{
		// The local array hides the groupNames field, but techNames still refers to the field.
		// This replaces the groups with the single translated all-technicians entry and keeps
		// whatever technician names were set before.
		String[] groupNames = new String[]{Language.get("ALL_TECHNICIANS")};
		
		setPickedTechsAndGroups(groupNames, techNames);	
	}

	public void setPickedTechsAndGroups(String[] groupNames, String[] techNames)
	{
		this.groupNames = groupNames;
		this.techNames = techNames;
		// A new layout object is installed on every call, not only the first.
		if (oneLine)
			rootComponent.setLayout(new ScaledFlowLayout(FlowLayout.LEFT, 0, 0));
		else
			rootComponent.setLayout(new WrapLayout(FlowLayout.LEFT, 0, 0));
		initUI();
	}
	
	/**
	 * Takes effect on the next initUI, since tags already shown keep the color they were built
	 * with.
	 */
	public void setTagColor(Color c)
	{
		tagColor = c;
	}
	
	/**
	 * Precondition: String arrays are either empty or have string of the name
	 */
	public void initUI()
	{
		// Clears the old tags first, so repeated calls rebuild the panel instead of appending to
		// it; null or empty arrays simply add no tags.
		rootComponent.removeAll();
		

		if (groupNames != null && groupNames.length > 0) 
		{
			for(String group : groupNames)
			{
				SummaryBlobLabel label = new SummaryBlobLabel(group, ImageLoader.getImageIcon("images/svg/users/group.svg,16"), tagColor); 
				// Each tag copies the panel background at build time, so a later setBackground on
				// the panel leaves existing tags unchanged until the next rebuild.
				label.setBackground(rootComponent.getBackground());
				label.setBorder(labelBorder);
				rootComponent.add(label);
			}
		}

		if (techNames != null && techNames.length > 0) 
		{
			for(String tech : techNames)
			{
				SummaryBlobLabel label = new SummaryBlobLabel(tech, ImageLoader.getImageIcon("images/svg/users/technician.svg,16"), tagColor); 
				label.setBackground(rootComponent.getBackground());
				label.setBorder(labelBorder);
				rootComponent.add(label);
			}
		}
		
		// Children were added and removed after the panel may already be showing, so layout and
		// painting are refreshed explicitly.
		rootComponent.revalidate();
		rootComponent.repaint();

	}
	
	/**
	 * Manual test harness: loads translations, then shows three groups and four technicians on one
	 * line at the top of a white test frame.
	 */
	public static void main(String[] args) throws Exception
	{
		Language.loadTranslations();
		QuaneVikFrame frame = QuaneVikFrame.getTestFrame();
		JPanel test = new JPanel(new BorderLayout());
		test.setBackground(Color.white);
		TechGroupSummaryLabel techGroupSummaryLabel = new TechGroupSummaryLabel(true);
		techGroupSummaryLabel.setPickedTechsAndGroups(new String[]{"Group One","Administrators","Winners"}, new String[]{"Tech","Jordan","Casey","Test Tech"});
		test.add(techGroupSummaryLabel.rootComponent,BorderLayout.NORTH);
		
		frame.getContentPane().add(test);
		frame.setVisible(true);
		
	}

	public Component getRootComponent() 
	{
		return rootComponent;
	}

	public void setEnabled(boolean enabled) 
	{
		rootComponent.setEnabled(enabled);
	}

	public void setVisible(boolean b) 
	{
		rootComponent.setVisible(b);
	}

	/**
	 * Sets the panel color only; tags built earlier keep their own copied background.
	 */
	public void setBackground(Color innerBorderColor) 
	{
		rootComponent.setBackground(innerBorderColor);
	}

}
