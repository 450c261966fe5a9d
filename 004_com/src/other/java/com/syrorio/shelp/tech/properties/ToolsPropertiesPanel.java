/*
 * Builds a settings page that lists every tool in a bordered tools panel, with each tool put into
 * simulate mode, and copies each tool's settings to and from a Properties object. The constructor
 * runs initUI, so allTools is filled before load or save can be called. load and save cast their
 * argument to Properties, and each tool reads or writes its own entries. Any change in the tools
 * panel makes the page recheck validity, and checkIfValid always answers true.
 */
package com.syrorio.shelp.tech.properties;

import com.syrorio.sdesktop.client.gui.ToolsPanel;
import com.syrorio.sdesktop.client.gui.tools.api.Tool;
import com.syrorio.shelp.common.Language;
import com.syrorio.shelp.tech.utils.StrippedContentPanel;

import java.awt.GridBagConstraints;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.Properties;

import javax.swing.JLabel;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;

import utils.swing.SwingUtil;
import utils.swing.components.ColorPropagatingGBPanel;
import utils.swing.components.JWrapLabel;
import utils.swing.customlaf.SHBorderFactory;
import utils.swing.customlaf.SHStyle;
import utils.swing.customlaf.ScaledInsets;
import utils.swing.layout.GbPanel;
import utils.swing.layout.GbPanelWrapper;
import utils.swing.pagedproperties.PageListener;
import utils.swing.pagedproperties.PropertiesPage;

public class ToolsPropertiesPanel extends PropertiesPage implements ActionListener
{

	private ToolsPanel toolsPanel;
	private Tool[] allTools;
	
	public ToolsPropertiesPanel(PageListener listener)
	{
		super(listener);
		initUI();
	}
	
	private void initUI()
	{
		GbPanel panel = new GbPanel();
		panel.setBorder( SHBorderFactory.createEmptyBorder(5,5,5,5) );
		StrippedContentPanel contentsPanel = new StrippedContentPanel( panel );
		
		ColorPropagatingGBPanel mainPanel = new ColorPropagatingGBPanel(new ScaledInsets(3,0,3,0));
		
		JLabel description = new JWrapLabel("<html>" + Language.get("TOOLS_CONFIGURE") + "</html>");
		
		// The same array is handed to the ToolsPanel below, so load and save act on the very Tool
		// objects the panel shows.
		allTools = Tool.getAllToolsNoUI();
		for (Tool allTool : allTools)
			allTool.setSimulateTool(true);
		
		// Each change reported by the panel triggers the inherited validity recheck. With
		// checkIfValid fixed at true, the page never becomes invalid.
		toolsPanel = new ToolsPanel(allTools, new ChangeListener()
		{
			public void stateChanged(ChangeEvent e)
			{
				recheckValidity();
			}
		});
		toolsPanel.setRemoteOS(-1,-1);
		toolsPanel.getRootComponent().setBorder( SHBorderFactory.createLineBorder(SHStyle.BORDER_COLOR) );
		SwingUtil.setWidth(toolsPanel.getRootComponent(), 350);
		
		mainPanel.add( description, 0, 0, 1, 1, 0, 0, GridBagConstraints.WEST, GridBagConstraints.HORIZONTAL );
		// The tools panel takes all spare weight (1,1) in row 1. The description in row 0 has zero
		// weight, so it keeps its natural height.
		mainPanel.add( toolsPanel.getRootComponent(), 0, 1, 1, 1, 1, 1, GridBagConstraints.WEST, GridBagConstraints.VERTICAL );

		contentsPanel.addContentGrabVertical( mainPanel, Language.get("TOOLS_DETAILS"), true );
		contentsPanel.setBackgroundColours();
		
		GbPanelWrapper mainWrapper = new GbPanelWrapper(this);
		mainWrapper.add( panel, 0,0, 1,1, 1,1, GridBagConstraints.NORTH, GridBagConstraints.BOTH );
	}
		
	public void load(Object loadFromObject)
	{
		// The cast throws ClassCastException if the page is given anything other than a Properties
		// object.
		Properties props = (Properties)loadFromObject;
		for (Tool allTool : allTools)
			allTool.loadFrom(props, false);
	}
	
	public void save(Object saveToObject)
	{
		Properties props = (Properties)saveToObject;
		// Each tool writes into the shared Properties object in array order, so a key written by
		// two tools keeps the later tool's value.
		for (Tool allTool : allTools)
			allTool.saveTo(props);
	}
	
	public void actionPerformed(ActionEvent arg0)
	{
	}
	
	public boolean checkIfValid()
	{
		return true;
	}
	
}
