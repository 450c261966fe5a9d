/*
 * Properties page that shows every known tool in a ToolsPanel and loads and saves their settings
 * through a Properties object. initUI fetches all tools, switches each to simulation, and gives
 * the same array to the ToolsPanel, so edits made in the panel and the settings written by save
 * act on the same tool objects. A change in the panel calls recheckValidity, though checkIfValid
 * returns true in every case.
 */
package com.syrorio.shelp.tech.properties;

import com.syrorio.sdesktop.client.gui.ToolsPanel;
import com.syrorio.sdesktop.client.gui.tools.api.Tool;
import com.syrorio.shelp.common.Language;
import com.syrorio.shelp.tech.utils.SHStrippedContentPanel;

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
import utils.swing.components.StrippedContentPanel;
import utils.swing.customlaf.SHBorderFactory;
import utils.swing.customlaf.SHStyle;
import utils.swing.customlaf.ScaledInsets;
import utils.swing.customlaf.QuaneVikLookAndFeel;
import utils.swing.layout.GbPanel;
import utils.swing.layout.GbPanelWrapper;
import utils.swing.pagedproperties.PageListener;
import utils.swing.pagedproperties.PropertiesPage;

/**
 * Basically a shortcut wrapper for {@link ToolsPanel}, with every tool set to
 * simulation mode.
 */
public class ToolsPropertiesPanel extends PropertiesPage implements ActionListener
{
	private ToolsPanel toolsPanel;
	/**
	 * The same array is passed to toolsPanel, so load and save reach the tools shown in the panel.
	 */
	private Tool[] allTools;
	
	public ToolsPropertiesPanel(PageListener listener)
	{
		super(listener);
		initUI();
	}
	
	private void initUI()
	{
		GbPanel panel = new GbPanel();
		panel.setBorder(SHBorderFactory.createEmptyBorder(5, 5, 5, 5));
		
		StrippedContentPanel contentsPanel = new SHStrippedContentPanel(panel);

		ColorPropagatingGBPanel mainPanel = new ColorPropagatingGBPanel(new ScaledInsets(3, 0, 3, 0));
				
		JLabel description = new JWrapLabel("<html>" + Language.get("TOOLS_CONFIGURE") + "</html>"); 
		
		// Each tool is switched to simulation before the panel is built from it.
		this.allTools = Tool.getAllToolsNoUI();
		for (int i=0;i<this.allTools.length;i++)
			this.allTools[i].setSimulateTool(true);
		
		// Our tools panel is essentially a copy. We need to make sure it knows we might have
		// changed the tool panel in some way
		this.toolsPanel = new ToolsPanel(this.allTools, new ChangeListener() 
		{
			public void stateChanged(ChangeEvent e) 
			{
				recheckValidity();
			}
		});

		// no particular remote OS
		this.toolsPanel.setRemoteOS(-1, -1);
		
		this.toolsPanel.getRootComponent().setBorder(SHBorderFactory.createLineBorder(SHStyle.BORDER_COLOR));
		// The width is passed through the look-and-feel scale, so it follows the display scaling.
		SwingUtil.setWidth(this.toolsPanel.getRootComponent(), QuaneVikLookAndFeel.scale(350));
		
		mainPanel.add(description, 0, 0, 1, 1, 0, 0, GridBagConstraints.WEST, GridBagConstraints.HORIZONTAL);
		mainPanel.add(this.toolsPanel.getRootComponent(), 0, 1, 1, 1, 1, 1, GridBagConstraints.WEST, GridBagConstraints.VERTICAL);
		
		contentsPanel.addContentGrabVertical(mainPanel, Language.get("TOOLS_DETAILS"), true);
		contentsPanel.setBackgroundColours();

		// Lays the built panel out into this page itself, filling it in both directions.
		GbPanelWrapper mainWrapper = new GbPanelWrapper(this);
		mainWrapper.add(panel, 0, 0, 1, 1, 1, 1, GridBagConstraints.NORTH, GridBagConstraints.BOTH);
	}
	
	
	/**
	 * The argument must be a Properties object, or the cast throws ClassCastException.
	 */
	public void load(Object o)
	{
		Properties props = (Properties)o;
		for (int i=0;i<this.allTools.length;i++)
			this.allTools[i].loadFrom(props, false);
			
	}
    
    /**
     * Each tool writes its settings into the same Properties object, in array order.
     */
    public void save(Object o)
    {
		Properties props = (Properties)o;
		for (int i=0;i<this.allTools.length;i++)
			this.allTools[i].saveTo(props);
    }
	
    public boolean checkIfValid()
    {
    	return true;
    }
    
	public void actionPerformed(ActionEvent arg0)
	{
		
	}
}
