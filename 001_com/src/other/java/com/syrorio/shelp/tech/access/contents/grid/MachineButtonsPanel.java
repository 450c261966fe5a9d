/*
 * Builds the strip of action controls shown under a machine tile and rebuilds its contents for
 * each machine through initFor. Presses on the labels are routed by a shared mouse listener to
 * AccessPanelListener actions such as connect, forget, upgrade, auto-update and the connection
 * options menu. Each fading label detaches its mouse listeners while its fade animation runs and
 * reattaches them when the animation ends, which ignores repeated presses in between. The
 * monitoring switch forwards its selected state through an action listener.
 */
package com.syrorio.shelp.tech.access.contents.grid;

import com.syrorio.profiles.keysets.GroupAccessKeyset;
import com.syrorio.shelp.images.TechnicianIcons;
import com.syrorio.shelp.proxy.types.Machine;
import com.syrorio.shelp.tech.access.AccessPanelListener;
import com.syrorio.shelp.tech.access.AccessStyle;
import com.syrorio.shelp.tech.utils.MonitoringSwitch;

import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.Graphics;
import java.awt.GridLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.awt.event.MouseListener;

import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JPopupMenu;
import javax.swing.SwingConstants;

import utils.swing.customlaf.SHBorderFactory;
import utils.swing.customlaf.SHStyle;
import utils.swing.icons.FadeIcon;
import utils.swing.images.ImageLoader;

public class MachineButtonsPanel
{
	
	/**
	 * The panel is set non-opaque below, so the superclass doesn't clear the background; this
	 * override fills it with the background color before painting children.
	 */
	private JPanel rootComponent = new JPanel()
	{
	    public void paintComponent(Graphics g) 
	    {
	        g.setColor(getBackground());
	        g.fillRect(0, 0, getWidth(), getHeight());
	        super.paintComponent(g);
	    }
	};
	private JLabel connectLabel;
	private JLabel clearLabel;
	private JLabel updateLabel;
	private JLabel restartLabel;
	private MonitoringSwitch monitorButton;
	private AccessPanelListener accessPanelListener;
	private Machine machine;
	private JLabel connectAdvancedLabel;
	private JPanel connectButtonPanel;
	
	public MachineButtonsPanel(AccessPanelListener accessPanelListener)
	{
		this.accessPanelListener = accessPanelListener;
		
		// Matches the tile's inner width; for example, 200 - 8 - 1 = 191. The height is fixed and
		// not scaled.
		int width = GridMachineRenderer.WIDTH - 2 *GridMachineRenderer.PADDING - 1;
		
		int height = 30;
		
		Dimension size = new Dimension(width, height);
        rootComponent.setSize(size);
        rootComponent.setPreferredSize(size);
        
        monitorButton = new MonitoringSwitch();
        monitorButton.setBackground(SHStyle.PANEL_BACKGROUND_DARK);
        monitorButton.addActionListener(monitorListener);
        
        connectLabel = new FadeLabel(new FadeIcon(
                            ImageLoader.getImageIcon(TechnicianIcons.GRID_CONNECT), 
                            30, 60, 1, false));
        connectLabel.setHorizontalAlignment(SwingConstants.RIGHT);

        // A plain JLabel without a fade, so toggle ignores it and it stays clickable after a
        // press.
        connectAdvancedLabel = new JLabel(ImageLoader.getImageIcon(TechnicianIcons.GRID_CONNECT_ADVANCED));
        
        clearLabel = new FadeLabel(new FadeIcon(
                            ImageLoader.getImageIconDisabled(TechnicianIcons.ACCESS_REMOVE_OFFLINE), 
                            30, 60, 1, false));
        clearLabel.setHorizontalAlignment(SwingConstants.RIGHT);
        
        updateLabel = new FadeLabel(new FadeIcon(
                ImageLoader.getImageIcon(TechnicianIcons.GRID_UPGRADE), 
                30, 60, 1, false));
        updateLabel.setHorizontalAlignment(SwingConstants.CENTER);
        
        restartLabel = new FadeLabel(new FadeIcon(
                ImageLoader.getImageIcon(TechnicianIcons.GRID_RESTART), 
                30, 60, 1, false));
        restartLabel.setHorizontalAlignment(SwingConstants.CENTER);
        
        rootComponent.setOpaque(false);
        rootComponent.setBackground(SHStyle.PANEL_BACKGROUND_DARK);
        // One row whose column count follows the number of children, so every slot gets equal
        // width; blank JLabels are added to keep positions.
        rootComponent.setLayout(new GridLayout(1, 0));
        rootComponent.setBorder(SHBorderFactory.createCompoundBorder(
                        SHBorderFactory.createMatteBorder(1, 0, 0, 0, 
                                AccessStyle.GROUP_TITLE_BORDER_TOP),
                        SHBorderFactory.createEmptyBorder(0, 5, 3, 5)));
        
        connectButtonPanel = new JPanel(new BorderLayout(5, 0));
        connectButtonPanel.add(connectLabel,BorderLayout.CENTER);
        connectButtonPanel.add(connectAdvancedLabel,BorderLayout.EAST);
        
        // A single instance serves all labels and picks the action from the event source.
        FadeIconInvokeListener animateListener = new FadeIconInvokeListener();
        connectLabel.addMouseListener(animateListener);
        clearLabel.addMouseListener(animateListener);
        restartLabel.addMouseListener(animateListener);
        updateLabel.addMouseListener(animateListener);
        connectAdvancedLabel.addMouseListener(animateListener);
        
        // Let background show
        connectLabel.setOpaque(false);
        monitorButton.setOpaque(false);
	}
	
	public JPanel getRootComponent() {
		return rootComponent;
	}
	
	public void initFor(Machine machine)
	{
		this.machine = machine;
		
		// Permissions are read on every call, so changes take effect on the next rebuild.
		boolean canManageServices = accessPanelListener.getTechClient().getTechUser().getPermissions().canManagePersistentConnections();
		// Add connect button if available
	    if(machine.isAvailable())
	    {
	    	// Clear everything before adding the buttons again
	    	rootComponent.removeAll();
	    	
	    	boolean allowedToManageMonitoring = accessPanelListener.getTechClient().getTechUser().getPermissions().canManageMonitoring();
	        
	        // In the trimmed UI only the connect panel is shown for available machines. Otherwise,
	        // upgrade takes precedence over restart in the middle slot.
	        if(!GroupAccessKeyset.useTrimmedUI())
	        {
		    	// Add monitoring or blank if not allowed
		    	if (allowedToManageMonitoring && machine.supportsMonitoring() && machine.allowMonitoring())
		    	{
		    		rootComponent.add(monitorButton);
		    	}
		    	else
		    	{
		    		rootComponent.add(new JLabel());
		    	}
		    	
	            // Add update button or blank as needed
	        	if(canManageServices && machine.needsUpgrading())
	        	{
	        		rootComponent.add(updateLabel);
	        	}
	        	else if(canManageServices && machine.needsRestarting())
	        	{
	        		rootComponent.add(restartLabel);
	        	}
	        	else
	        	{
	        		rootComponent.add(new JLabel());
	        	}
	        	        	
	        	
	        }
	        
        	rootComponent.add(connectButtonPanel);

            monitorButton.setSelected(machine.isMonitored());
	    }
	    else
	    {
	    	// offline
	    	rootComponent.removeAll();
	    	
	    	// Offline machines show only the forget control, and only with this permission;
	    	// otherwise the strip is empty.
	    	if (canManageServices)
	    		rootComponent.add(clearLabel);
	    }
	            
	    // Needed after removeAll and add so the grid layout recomputes and the new children
	    // appear.
	    rootComponent.revalidate();
	    rootComponent.repaint();
	}
    
    private JPopupMenu getCustomerConnectOptionsMenu()
    {
        return accessPanelListener.getMachineConnectionMenu(machine);
    }

    class FadeIconInvokeListener extends MouseAdapter
    {
        public void mousePressed(MouseEvent e) 
        {
            // Restarts the fade first, which detaches the label's listeners until the animation
            // ends.
            toggle(e.getSource());
            if(e.getSource() == connectLabel)
            {
                accessPanelListener.connectToMachine(machine);
            }
            else if(e.getSource() == clearLabel)
            {
                accessPanelListener.stopOrForgetMachines(
                	     new Machine[] {machine}, true);
            }
            else if(e.getSource() == updateLabel)
            {
            	accessPanelListener.upgradeMachines(
            			new Machine[] {machine});
            }
            else if(e.getSource() == restartLabel)
            {
            	// The restart label is mapped to setAutoUpdating with true.
            	accessPanelListener.setAutoUpdating(
            			new Machine[] {machine}, true);
            }
            else if(e.getSource() == connectAdvancedLabel)
            {
                JComponent source = (JComponent) e.getSource();
                JPopupMenu menu = getCustomerConnectOptionsMenu();
                // Opens the options menu just below the advanced label.
                menu.show((Component) e.getSource(), 0, source.getHeight());
            }
            // Press, click and release are all consumed so that they don't reach other handlers.
            e.consume();
        }
        
        public void mouseClicked(MouseEvent e) 
        {
            e.consume();
        }
        
        public void mouseReleased(MouseEvent e) 
        {
            e.consume();
        }
        
        private void toggle(Object source)
        {
            if(source instanceof FadeLabel)
            {
                FadeLabel label = (FadeLabel) source;
                label.restart();
            }
        }
    }
    
    class FadeLabel extends JLabel implements FadeIcon.FadeListener
    {
        /**
         * Filled by restart and re-added by animationEnded.
         */
        private MouseListener[] listeners;
        public FadeLabel(FadeIcon icon)
        {
            super(icon);
            
            icon.setFadeListener(this);
        }

        public void animationEnded() 
        {
            for(MouseListener listener : listeners)
            {
                addMouseListener(listener);
            }
        }
        
        /**
         * Saves and removes every mouse listener, then restarts the icon's fade; animationEnded,
         * called through the FadeListener registration in the constructor, restores them.
         */
        public void restart()
        {
            if(getIcon() instanceof FadeIcon)
            {
                listeners = getMouseListeners();
                
                for(MouseListener listener : listeners)
                {
                    removeMouseListener(listener);
                }
                
                ((FadeIcon) getIcon()).restart();
            }
        }
    }
    
    /**
     * Sends the switch's selected state to the listener for the current machine whenever the
     * switch fires an action.
     */
    private ActionListener monitorListener = new ActionListener()
    {
		@Override
		public void actionPerformed(ActionEvent e) 
		{
			accessPanelListener.
				setMonitoring(machine, monitorButton.isSelected());
		}
    };
}
