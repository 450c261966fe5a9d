/*
 * Combines one or more sub-sections into a single page of the admin settings and presents it as a
 * `Section`. The constructor stacks each sub-section's panel vertically with alternating
 * backgrounds. Tech client, load, save, save-complete and switch calls are forwarded to every
 * sub-section, and validity is shown on the sidebar cell. `setupSaveListeners` attaches one shared
 * `RequestSaveListener` to input components, so edits call `adminPanel.requestASave`.
 * `setAdminPanel` must run before any listener fires, and `setSectionCell` before validity or icon
 * updates, because both fields are used without null checks.
 */
package com.syrorio.shelp.tech.admin.subsections;

import com.syrorio.shelp.common.Language;
import com.syrorio.shelp.proxy.config.ServerConfig;
import com.syrorio.shelp.proxy.techclient.TechClient;
import com.syrorio.shelp.tech.admin.AdminPanel;
import com.syrorio.shelp.tech.admin.subsections.serversettings.IgnoreKeyListenerTextField;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Component;
import java.awt.GridBagConstraints;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.FocusEvent;
import java.awt.event.FocusListener;
import java.awt.event.KeyEvent;
import java.awt.event.KeyListener;

import javax.swing.AbstractButton;
import javax.swing.Icon;
import javax.swing.ImageIcon;
import javax.swing.JCheckBox;
import javax.swing.JComboBox;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JList;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JSlider;
import javax.swing.JTabbedPane;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;
import javax.swing.text.JTextComponent;

import dortanix.jwutils.swing.JWAutomatable;

import utils.loggingframework.ui.LogMappingRepositoryUI;
import utils.swing.components.ColorPropagatingPanel;
import utils.swing.components.listui.AbstractListUI;
import utils.swing.customlaf.SHBorderFactory;
import utils.swing.customlaf.SHStyle;
import utils.swing.images.ImageLoader;
import utils.swing.layout.GbPanel;
import utils.swing.sectionproperties.AllSectionsPanel;
import utils.swing.sectionproperties.Section;

public final class AdminSection implements Section
{
	/**
	 * Background colours that alternate between stacked sub-section panels: index 0 gets `DARK`,
	 * index 1 `LIGHT`, index 2 `DARK`.
	 */
	private static final Color LIGHT = SHStyle.PANEL_BACKGROUND_LIGHT;
	private static final Color DARK = SHStyle.PANEL_BACKGROUND_MEDIUM;
	
	protected GbPanel rootComponent = new GbPanel();
	
	protected SubSection[] subSections;
	
	private String name;
	private Icon largeIcon;
	
	private AllSectionsPanel.SectionCell cell;
	
	private AdminPanel adminPanel;

	/**
	 * Changed only by `setIsValidAndComplete`, which stores the inverse of the validity passed in.
	 */
	private boolean hasError = false;
	
	protected RequestSaveListener saveListener = new RequestSaveListener();
	
	/**
	 * Each callback forwards to `adminPanel.requestASave` with a tag naming the event.
	 * `focusGained`, `keyTyped` and `keyPressed` do nothing, so text fields request a save on key
	 * release and on focus loss. `requestImmediateSave` passes `true` as a second argument.
	 */
	public class RequestSaveListener implements FocusListener, ActionListener, ChangeListener, AbstractListUI.ListChangeListner, KeyListener, LogMappingRepositoryUI.MappingsChangeListener
    {
        public void focusGained(FocusEvent e) {}
        
        public void mappingsChanged() { adminPanel.requestASave("loggingui"); } 
        public void focusLost(FocusEvent e)   { adminPanel.requestASave("focus"); }
        public void actionPerformed(ActionEvent e) { adminPanel.requestASave("action"); }
        public void stateChanged(ChangeEvent e) { adminPanel.requestASave("change"); }
        public void listChanged(AbstractListUI source)  { adminPanel.requestASave("list"); }
        public void keyTyped(KeyEvent e) {}
        public void keyPressed(KeyEvent e) {}
        public void keyReleased(KeyEvent e) { adminPanel.requestASave("keyReleased"); } 
        
        public void detailsChanged() { adminPanel.requestASave("details"); }
        public void filtersChanged() { adminPanel.requestASave("filters"); }
        public void techChanged() { adminPanel.requestASave("tech"); }
        public void statusPageChanged() { adminPanel.requestASave("statusPage"); }
        
        public void requestImmediateSave() { adminPanel.requestASave("immediate", true); }

        public void techGroupChanged() {
            adminPanel.requestASave("techgroup");
        }

        public void techRestrictionsChanged() {
            adminPanel.requestASave("techRestrictions");
        }

        public void disableSaves()
        {
            adminPanel.disableSaves();
        }

        public void enableSaves()
        {
            adminPanel.enableSaves();
        }
    }
	
    /**
     * Reports no children and returns `false` from `grabScreenShotsOfChildren`.
     */
    class JWAutomatablePanel extends ColorPropagatingPanel implements JWAutomatable
    { 
        public boolean grabScreenShotsOfChildren()
        {
            return false;
        }
        public Component[] getChildComponents()
        {
            return new Component[0];
        }
    }
	    
    /**
     * Sub-section constructors have already run their own `initUI`, so their root components exist
     * when this constructor stacks them.
     */
    public AdminSection(SubSection[] subSections, Icon largeIcon, String name) 
	{
    	this.subSections = subSections;
        this.largeIcon = largeIcon;
        this.name = name;
        
        initUI(subSections);
	}
    
    /**
     * Names the section after the single sub-section's title; with only one sub-section, `initUI`
     * also leaves out the per-sub-section title bar.
     */
    public AdminSection(SubSection subSection, Icon largeIcon)
    {
    	this(new SubSection[] { subSection }, largeIcon, subSection.getTitle());
    }
    
    public void setAdminPanel(AdminPanel panel)
    {
    	adminPanel = panel;
    }

    private void initUI(SubSection[] subSections)
    {
    	// Remembers the colour of the last panel added so the trailing padding panel can match it.
    	Color lastBackground = LIGHT;
    	
    	boolean onlyOneSubsection = subSections.length == 1;
    	
    	// Stays true unless some sub-section asks for all vertical space; if it is still true, a
    	// padding panel is appended after the loop.
    	boolean pad = true;
    	
    	for(int i = 0; i < subSections.length; i++)
    	{    		
    		SubSection subSection = subSections[i];
    		
    		subSection.setSection(this);
    		
    		//sub title
        	JLabel leftTitle = subSection.getLeftTitleLabel();
    		// The labels belong to the sub-section, so it can later change this text and colour
    		// through `updateTitleLabels` and its `setRightTitle` methods.
    		leftTitle.setText(subSection.getTitle());
    		leftTitle.setFont(SHStyle.mediumFont);
    		
    		JPanel titlePanel = new JPanel(new BorderLayout());
    		titlePanel.add(leftTitle, BorderLayout.WEST);
    		
    		JLabel rightTitle = subSection.getRightTitleLabel();

    		rightTitle.setFont( SHStyle.mediumFont);
    		titlePanel.add( rightTitle, BorderLayout.EAST);
    		// When `getRightTitle` returns null the right label keeps whatever text it already
    		// had.
    		if( subSection.getRightTitle() != null) 
    		    rightTitle.setText( subSection.getRightTitle());
    		titlePanel.setBorder(SHBorderFactory.createEmptyBorder(10, 10, 0, 10));

    		JPanel subSectionPanel = new ColorPropagatingPanel(new BorderLayout());
    		if(!onlyOneSubsection)
    		{
    		  subSectionPanel.add(titlePanel, BorderLayout.NORTH);
    		}
    		subSectionPanel.add(subSection.getRootComponent(), BorderLayout.CENTER);
    		
    		if(i % 2 == 0)
    		{
    			lastBackground = DARK;
    		}
    		else
    		{
    			lastBackground = LIGHT;
    		}

			// Default padding is applied first so that `overrideBorderForSubSection` can replace
			// it; swapping the two lines would lose any override.
			if(subSection.insertDefaultPadding()) subSection.getRootComponent().setBorder(SHBorderFactory.createEmptyBorder(10,15,10,15));
			subSection.overrideBorderForSubSection();
			
			// Draws a one-pixel grey line above every panel except the first, separating
			// neighbours.
			if(i > 0) subSectionPanel.setBorder(SHBorderFactory.createMatteBorder(1, 0, 0, 0, Color.LIGHT_GRAY));
			
			subSectionPanel.setBackground(lastBackground);
    		// Using the current component count as the row appends each panel below the previous
    		// one; both weights are 1, so sub-sections share extra space equally.
    		rootComponent.add(subSectionPanel, 0, rootComponent.getComponentCount(), 1, 1, 1, 1, GridBagConstraints.CENTER, GridBagConstraints.BOTH);
    	
    		if(pad && subSection.grabAllVerticalSpace())
    		{
    			pad = false;
    		}
    	}
    	
    	// With weighty 1000 against 1 for each sub-section, `GridBagLayout` gives the padding
    	// almost all leftover height; with three sub-sections it gets 1000/1003 of it.
    	if(pad) //if we didn't grab space, we needs to add a grow component. and set it's color to our last color so it appears the same
    	{
    		PaddyPanel paddy = new PaddyPanel();
        	paddy.setBackground(lastBackground);
        	rootComponent.add(paddy, 0, rootComponent.getComponentCount(), 1, 1, 0, 1000, GridBagConstraints.CENTER, GridBagConstraints.BOTH);
    	}
    }
    
    /**
     * Marker type that lets `setTechClient` tell the padding panel apart from sub-section panels.
     */
    class PaddyPanel extends JPanel
    {
    	
    }
    
	public Icon getLargeIcon() 
	{
		return largeIcon;
	}

	public String getSectionName() 
	{
		return name;
	}

	public JComponent getRootComponent() 
	{
		return rootComponent;
	}

	public void setSectionCell(AllSectionsPanel.SectionCell cell) 
	{
		this.cell = cell;
	}
	
	public void setTechClient(TechClient client)
    {
		// Sub-sections may hide themselves once they get a client, so the colours are recomputed
		// afterwards over the visible panels only.
		Color lastBackground = DARK;
		
    	for(SubSection subSection: subSections)
    	{
    		subSection.setTechClient(client);
    	}
    	
    	//the background colors may need to swap when sections are hidden
		
		int count = 0;
		// `count` advances only for visible panels, so if panel 1 of 3 is hidden, panels 0 and 2
		// become `DARK` and `LIGHT`, and the padding takes the colour of the last visible panel
		// before it.
		for(int i = 0; i < rootComponent.getComponentCount(); i++)
    	{
    		Component component = rootComponent.getComponent(i);
    		
    		if(component instanceof PaddyPanel)
    		{
    			component.setBackground(lastBackground); //fix placeholder
    		}
    		else if(component.isVisible())
    		{
    			if(count % 2 == 0)
        		{
        			lastBackground = DARK;
        		}
        		else
        		{
        			lastBackground = LIGHT;
        		}
    			
    			count++;
    			component.setBackground(lastBackground);
    		}
    		else if(component instanceof PaddyPanel)
    		{
    			//the padding panel should be at the end
    		}
    		
    	}
    }
	
	/**
	 * A failure in one sub-section is printed and does not stop the others, and `checkEnabled`
	 * runs even after a failed load.
	 */
	public void loadFrom(ServerConfig currentProperties) 
	{		  
		for(SubSection subSection: subSections)
    	{
			try
			{
				subSection.loadFrom(currentProperties);
			}
			catch(Throwable t)
			{
			    t.printStackTrace();
			}
			subSection.checkEnabled(); //make sure they have their enabled/disabled matched
    	}
	}

	/**
	 * Unlike `loadFrom`, there is no catch here, so an exception from one sub-section skips those
	 * after it and reaches the caller.
	 */
	public void saveTo(ServerConfig currentProperties)
	{
		for(SubSection subSection: subSections)
    	{
    		subSection.saveTo(currentProperties);
    	}
	}
	
	/**
	 * Returns true as soon as one sub-section does, so sub-sections after it are not asked.
	 */
	public boolean forceSave()
    {
    	for(SubSection subSection: subSections)
    	{
    		if(subSection.forceSave()) return true;
    	}
    	
    	return false;
    }
	
	public void saveComplete(ServerConfig currentProperties)
	{
		for(SubSection subSection: subSections)
    	{
    		subSection.saveComplete(currentProperties);
    	}
	}

	public boolean hasError() {
		return hasError;
	}

	/**
	 * Also refreshes and repaints the sidebar cell, which must have been set through
	 * `setSectionCell`.
	 */
	public void setIsValidAndComplete(boolean isValid)
	{
		hasError = !isValid;
		cell.showError(isValid, Language.get("INCOMPLETE"));
		cell.updateCell();
		cell.repaint();
	}
	
	public void setLargeIcon( ImageIcon largeIcon)
	{
	    this.largeIcon = largeIcon;
	    cell.updateCell();
	    cell.repaint();
	}
	
	/**
	 * The icon is loaded through `ImageLoader` on every call.
	 */
	public Icon getErrorIcon() 
	{
		return ImageLoader.getImageIcon("images/svg/dialogs/warning.svg,16");
	}

	@Override
	public void switchedTo() 
	{
		for(SubSection s: subSections)
		{
			s.switchedTo();
		}
		
	}

	@Override
	public void switchedAway() 
	{
		for(SubSection s: subSections)
		{
			s.switchedAway();
		}
	}
	
	/**
	 * Walks the visible component tree first and then the components of each
	 * `HiddenPanelContainer`, which are not in that tree. It then hands the listener to every
	 * sub-section for its own wiring. Listeners are added rather than replaced, so each call
	 * attaches another copy.
	 */
	public void setupSaveListeners()
	{
	    setupSaveListeners(rootComponent);
	    
	    for(SubSection s: subSections)
        {
            if(s instanceof HiddenPanelContainer)
            {
                Component[] comps = ((HiddenPanelContainer) s).getHiddenComponents();
                for(Component c: comps)
                {
                    addSaveListenerTo(c);
                }
            }
            
            s.setRequestSaveListener(saveListener);
        }
	}
	
	private void addSaveListenerTo(Component c)
	{
	    // Branches are tried in order and only the first match applies. Leaf inputs get a
	    // listener, while panels, scroll pane views and all tabs are searched recursively.
	    if(c instanceof JCheckBox)
        {
            ((JCheckBox)c).addActionListener(saveListener);
        }
        else if(c instanceof JComboBox)
        {
            ((JComboBox)c).addActionListener(saveListener);
        }
        else if(c instanceof AbstractButton)
        {
            ((AbstractButton)c).addActionListener(saveListener);
        }
        else if(c instanceof JTextComponent)
        {
            // Every other text component requests a save on key release and when it loses focus.
            if (c instanceof IgnoreKeyListenerTextField){
              ;
            }else {// IgnoreKeyListenerTextField does not get the save listener
              ((JTextComponent)c).addKeyListener(saveListener);
              ((JTextComponent)c).addFocusListener(saveListener);
            }
        }
        else if(c instanceof JSlider)
        {
            ((JSlider)c).addChangeListener(saveListener);
        }
        else if(c instanceof JTabbedPane)
        {
            // Every tab's component is searched.
            for(int i = 0; i < ((JTabbedPane)c).getTabCount(); i++)
                setupSaveListeners((JComponent)((JTabbedPane)c).getComponentAt(i));
        }
        else if(c instanceof AbstractListUI)
        {
            ((AbstractListUI)c).addListChangeListener(saveListener);
        }
        else if(c instanceof JLabel || c instanceof JList || c.getClass().toString().contains("ArrowedProgressBar"))
        {
            //ignore these
        }
        else if(c instanceof JPanel)
        {
            // Panels, including colour-propagating ones, are searched child by child through
            // `setupSaveListeners`.
            setupSaveListeners((JComponent)c);
        }
        else if(c instanceof JScrollPane)
        {
            // Only the viewport's view is searched, so scroll bars and headers get no listener.
            addSaveListenerTo(((JScrollPane)c).getViewport().getView());
        }
        else 
        {
            // An unrecognised component is logged and not searched, so inputs nested inside it get
            // no save listener.
            System.out.println("UNKOWN TYPE " + c + " " + c.getParent());
        }
	}
	
	/**
	 * Visits only the direct children; deeper levels are reached through the recursion in
	 * `addSaveListenerTo`.
	 */
	public void setupSaveListeners(JComponent parent)
	{
		for (Component c: parent.getComponents())
		{
			addSaveListenerTo(c);
		}	
	}
}
