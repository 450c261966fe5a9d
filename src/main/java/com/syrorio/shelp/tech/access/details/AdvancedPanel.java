/*
 * Builds a grid of action buttons, each paired with a wrapped description, that act on a selection
 * of remote machines, and routes every click to the AccessPanelListener. Construction only creates
 * the components and places a hidden summary label; initUIWithPermissions must then run to add the
 * rows the permissions allow, under headings for advanced actions and actions queued for when
 * machines come back online. initSelectedMachines must be called before any click, since
 * actionPerformed reads the stored selection; it shows or hides rows and sets toggle states and
 * counts from the selection's tallies. Actions either act on available machines now, queue work
 * for offline ones, or both.
 */
package com.syrorio.shelp.tech.access.details;

import com.syrorio.shelp.common.Language;
import com.syrorio.shelp.common.toolbox.ToolBox;
import com.syrorio.shelp.common.toolbox.ToolBoxItem;
import com.syrorio.shelp.proxy.TechGroupPermissions;
import com.syrorio.shelp.proxy.types.Machine;
import com.syrorio.shelp.tech.access.AccessPanelListener;
import com.syrorio.shelp.tech.access.utils.MachineSelection;
import com.syrorio.shelp.tech.gstarted.TrialUtils;
import com.syrorio.shelp.tech.utils.tools.AbstractToolPopup;
import com.syrorio.shelp.tech.utils.tools.PickAndRunToolPopup;

import java.awt.Color;
import java.awt.GridBagConstraints;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.ArrayList;

import javax.swing.AbstractButton;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.SwingConstants;

import utils.swing.SwingUtil;
import utils.swing.components.JWrapLabel;
import utils.swing.components.LeftRightButton;
import utils.swing.components.LeftRightButtonInterface;
import utils.swing.components.LeftRightToggleButton;
import utils.swing.customlaf.SHBorderFactory;
import utils.swing.customlaf.SHStyle;
import utils.swing.customlaf.ScaledInsets;
import utils.swing.images.ImageLoader;
import utils.swing.layout.GbPanel;
import utils.switches.Switches;

/**
 * Listens to its own buttons: every button added in initUIWithPermissions registers this panel,
 * and actionPerformed tells them apart by comparing the event source by identity.
 */
public class AdvancedPanel extends GbPanel implements ActionListener {

	private LeftRightButton stopButton;
    private LeftRightButton blockButton;
    private LeftRightButton forgetButton;
    private LeftRightButton  configureButton;
    private LeftRightButton  migrateButton;

    private LeftRightButton runToolButton;

    private LeftRightButton  upgradeButton;

    private LeftRightButton notifyButton;

    private AccessPanelListener accessPanelListener;

    /**
     * Null until initSelectedMachines runs; actionPerformed reads it on every click.
     */
    private MachineSelection machines;
	private LeftRightToggleButton autoUpdateButton;
	private LeftRightToggleButton monitorButton;

	/**
	 * Toggles whose selected state means an action is queued for offline machines; clicking one
	 * queues or clears that action according to its new state.
	 */
	private LeftRightToggleButton stopWhenNextOnline;
	private LeftRightToggleButton autoUpdateWhenNextOnline;
	private LeftRightToggleButton migrateWhenNextOnline;
	private LeftRightToggleButton runToolWhenNextOnline;
	/**
	 * Row 0 heading, shown with the machine count only when more than one machine is selected.
	 */
	private JLabel summaryLabel;
	private JLabel advancedLabel;
	private JLabel offlineLabel;


    public AdvancedPanel(AccessPanelListener accessPanelListener) {
        super(new ScaledInsets(3, 3, 3, 3));

        setBorder(SHBorderFactory.createEmptyBorder(3, 0, 0, 0));
        this.accessPanelListener = accessPanelListener;

        // initUI only creates components and places the summary label; the button rows come later
        // from initUIWithPermissions.
        initUI();
    }


    private JLabel getDescLabel(String text){
    	// The <html> prefix makes Swing render the text as HTML, so a long description can wrap
    	// across lines.
    	JLabel descLabel = new JWrapLabel("<html>"+text);
    	descLabel.setFont(SHStyle.smallerFont);
    	descLabel.setForeground(SHStyle.EXAMPLE_TEXT_COLOR);
    	return descLabel;
    	
    }
    
    public void initUI(){
    	

		stopButton = new LeftRightButton(Language.get("ACCESS_STOP"), ImageLoader.getImageIcon("images/svg/general/remove.svg,16"));

		stopWhenNextOnline = new LeftRightToggleButton(Language.get("ACCESS_STOP_NEXT_ONLINE"),ImageLoader.getImageIcon("images/svg/general/remove.svg,16"));
        blockButton = new LeftRightButton(Language.get("ACCESS_BLOCK"), ImageLoader.getImageIcon("images/svg/general/accessdenied.svg,16"));
        forgetButton = new LeftRightButton(Language.get("ACCESS_FORGET"), ImageLoader.getImageIcon("images/svg/general/eraser.svg,16"));
        autoUpdateButton = new LeftRightToggleButton(Language.get("SG_RESTART_SERVICE_SHORT"), ImageLoader.getImageIcon("images/svg/machine-state/restart.svg,16"));

		// A second restart toggle with the same label and icon, listed in the queued section; both
		// restart toggles are handled by the same branch of actionPerformed.
		autoUpdateWhenNextOnline = new LeftRightToggleButton(Language.get("SG_RESTART_SERVICE_SHORT"), ImageLoader.getImageIcon("images/svg/machine-state/restart.svg,16"));
		
        upgradeButton = new LeftRightButton(Language.get("ACCESS_UPDATE"), ImageLoader.getImageIcon("images/svg/machine-state/upgrade.svg,16"));
        monitorButton = new LeftRightToggleButton(Language.get("MONITOR"), ImageLoader.getImageIcon("images/svg/charts/meter.svg,16"));
        configureButton = new LeftRightButton(Language.get("SG_CONFIGURE_SERVICE_SHORT"), ImageLoader
				.getImageIcon("images/svg/general/spanner-dark.svg,16"));
        
        runToolButton = new LeftRightButton(Language.get("TOOLBOX_RUN"), ImageLoader.getImageIcon("images/svg/general/box.svg,16"));

		runToolWhenNextOnline = new LeftRightToggleButton(Language.get("TOOLBOX_RUN"), ImageLoader.getImageIcon("images/svg/general/box.svg,16"));
		migrateButton = new LeftRightButton(Language.get("SG_CONFIGURE_MIGRATE"), ImageLoader.getImageIcon("images/svg/general/truck.svg,16"));
		migrateWhenNextOnline = new LeftRightToggleButton(Language.get("SG_CONFIGURE_MIGRATE"), ImageLoader.getImageIcon("images/svg/general/truck.svg,16"));
		notifyButton = new LeftRightButton(Language.get("RANOTIFY_BUTTON"), ImageLoader.getImageIcon("images/svg/chat/chat.svg,16"));

    	summaryLabel = new JLabel(Language.get("ADVANCED_MACHINE_SETTINGS"));
		summaryLabel.setBorder(SHBorderFactory.createEmptyBorder(3, 0, 5, 0));
    	summaryLabel.setFont(SHStyle.largeFont);
    	// Hidden until initSelectedMachines finds more than one machine.
    	summaryLabel.setVisible(false);


		advancedLabel = new JLabel(Language.get("ADVANCED_MACHINE_SETTINGS"));
		advancedLabel.setBorder(SHBorderFactory.createEmptyBorder(3, 0, 5, 0));
    	advancedLabel.setFont(SHStyle.largeFont);

		offlineLabel = new JLabel(Language.get("ADVANCED_QUEUE_ACTIONS"));
		offlineLabel.setBorder(SHBorderFactory.createEmptyBorder(3, 0, 5, 0));
    	offlineLabel.setFont(SHStyle.largeFont);

		int Y = 0;
		// Takes row 0 across both columns, so getComponentCount() is 1 when initUIWithPermissions
		// starts and its rows begin at Y = 1.
		this.add(summaryLabel, 0, Y++, 2,1,1,0, GridBagConstraints.NORTH, GridBagConstraints.HORIZONTAL);

    	
    }
    
    public void initUIWithPermissions(TechGroupPermissions permissions){
		boolean allowsMassNotify = accessPanelListener.getTechClient().allowsMassNotify();
		boolean allowsMassToolbox = accessPanelListener.getTechClient().allowsMassToolbox();

		int advancedPanelIndex = -1; //this is the index of where to put a small advanced label.
		int offlinePanelIndex = -1; //this is the index of where to put a small Offline label.



		// When the trial check holds, both mass flags are forced on, matching the same trial check
		// made again in actionPerformed.
		if (TrialUtils.amTriallingBizOrEnt()) {
			allowsMassNotify = true;
			allowsMassToolbox = true;
		}

		// Parallel lists: buttons.get(i) is described by descriptions.get(i), so each add to one
		// must be matched by an add to the other.
		java.util.ArrayList<AbstractButton> buttons = new ArrayList<>();
		java.util.ArrayList<String> descriptions = new ArrayList<>();

		int Y = this.getComponentCount();

		if(permissions.canManageMonitoring()){
			buttons.add(monitorButton);
			descriptions.add(Language.get("ACCESS_MONITOR_DESC"));
		}

		if(permissions.canManagePersistentConnections()) {
			buttons.add(upgradeButton);
			descriptions.add(Language.get("ACCESS_UPDATE_DESC"));
			buttons.add(autoUpdateButton);
			descriptions.add(Language.get("ACCESS_RESTART_DESC") + ' ' + Language.get("ACCESS_RESTART_DESC2"));
			buttons.add(configureButton);
			descriptions.add(Language.get("SG_CONFIGURE_SERVICE_DESC"));
		}

		if(allowsMassToolbox && permissions.canRunTools()) {
			buttons.add(runToolButton);
			descriptions.add(Language.get("TOOLBOX_DESCRIPTION"));
		}

		if(Switches.SH_remoteAccessNotify && permissions.canRunTools()) {
			buttons.add(notifyButton);
			descriptions.add(Language.get("RANOTIFY_DESCRIPTION"));
		}



		// advancedPanelIndex marks the first button of this group, forget, so the advanced heading
		// lands directly above it.
		if(permissions.canManagePersistentConnections()) {
			advancedPanelIndex = buttons.size();

			buttons.add(forgetButton);
			descriptions.add(Language.get("ACCESS_FORGET_DESC"));

			buttons.add(stopButton);
			descriptions.add(Language.get("ACCESS_STOP_DESC"));

			buttons.add(blockButton);
			descriptions.add(Language.get("ACCESS_BLOCK_DESC"));

			buttons.add(migrateButton);
			descriptions.add(Language.get("ACCESS_MIGRATE_DESC"));

		}

		// The queued section starts at whichever queued toggle is added first; the later blocks
		// set offlinePanelIndex only while it is still -1, so with persistent-connection rights it
		// starts at the restart toggle and with only toolbox rights at runToolWhenNextOnline.
		if(permissions.canManagePersistentConnections()) {

			offlinePanelIndex = buttons.size();

			buttons.add(autoUpdateWhenNextOnline);
			descriptions.add(Language.get("ACCESS_RESTART_DESC") + ' ' + Language.get("ACCESS_RESTART_DESC2"));
		}


		if(allowsMassToolbox && permissions.canRunTools()) {
			if(offlinePanelIndex == -1) offlinePanelIndex = buttons.size();
			buttons.add(runToolWhenNextOnline);
			descriptions.add(Language.get("TOOLBOX_DESCRIPTION"));
		}


		if(permissions.canManagePersistentConnections()) {
			if(offlinePanelIndex == -1) offlinePanelIndex = buttons.size();
			buttons.add(stopWhenNextOnline);
			descriptions.add(Language.get("ACCESS_STOP_DESC"));

			buttons.add(migrateWhenNextOnline);
			descriptions.add(Language.get("ACCESS_MIGRATE_DESC"));

		}


		//and add them all.
		for(int i=0;i<buttons.size();i++){
			// Example with every permission, mass toolbox and the notify switch on: monitor,
			// upgrade, restart, configure, run tool and notify take indexes 0 to 5, forget is 6 so
			// the advanced heading goes before it, stop, block and migrate follow, and the restart
			// toggle at 10 gets the queued heading.
			AbstractButton button = buttons.get(i);
			if(button instanceof LeftRightButtonInterface) ((LeftRightButtonInterface)button).setRightColour(Color.GRAY);
			button.addActionListener(this);
			button.setHorizontalAlignment(SwingConstants.LEFT);
			JLabel descLabel = getDescLabel(descriptions.get(i));

			// A heading takes a row of its own, so Y advances before the button row; the two
			// indexes never coincide because the advanced block adds four buttons before the
			// queued index can be set.
			if(advancedPanelIndex!=-1 && i==advancedPanelIndex){
				this.add(advancedLabel, 0, Y++, 2,1,1,0, GridBagConstraints.NORTH, GridBagConstraints.HORIZONTAL);
			}else if(offlinePanelIndex!=-1 && i==offlinePanelIndex){
				this.add(offlineLabel, 0, Y++, 2,1,1,0, GridBagConstraints.NORTH, GridBagConstraints.HORIZONTAL);
			}

			// The button and its description share row Y and are added back to back; the
			// description's weightx of 1000 gives it nearly all spare width.
			this.add(button, 0, Y, 1,1,0,0, GridBagConstraints.CENTER, GridBagConstraints.HORIZONTAL, new Insets(3,5,3,10));
			this.add(descLabel, 1, Y++,1,1,1000,0, GridBagConstraints.WEST, GridBagConstraints.HORIZONTAL );
		}



		// An empty panel with both weights at 1 soaks up leftover space, holding the rows at the
		// top.
		this.add(new JPanel(), 0, Y++,1,1,1,1, GridBagConstraints.CENTER , GridBagConstraints.BOTH );
    }
    
    
    public void runToolPopup(Machine machine, JComponent sourceButton){
    	runToolPopup(machine, sourceButton, accessPanelListener.getCurrentToolBox());
    }

    private void runToolPopup(Machine machine, JComponent sourceButton, ToolBox currentToolBox){
        // Treats the one machine as the online set with no offline set, and turns allowScripting()
        // into a scripting count of 1 or 0.
        runToolPopup(new Machine[]{machine}, null, true, AbstractToolPopup.getOSFor(machine), machine.allowScripting() ? 1 : 0, sourceButton, currentToolBox);
    }
    
    private void runToolPopup(final Machine []onlineMachines, final Machine []offlineMachines, boolean enable, int []operatingSystemsIncluded, int allowScriptingCount, JComponent sourceButton, ToolBox currentToolBox) {
		// When enable is false, as for an unselected queue toggle, no popup is shown and any
		// queued tool run for the offline machines is cleared.
		if(enable){
			PickAndRunToolPopup toolPopup = new PickAndRunToolPopup(allowScriptingCount,operatingSystemsIncluded) {
				@Override
				protected void executeTool(ToolBoxItem item, int  sessionsToUse){

					// The picked item runs now on online machines and is queued for offline ones;
					// a null or empty set is skipped.
					if(onlineMachines != null && onlineMachines.length>0){
						accessPanelListener.runToolBoxItem(onlineMachines, item, sessionsToUse);
					}

					if(offlineMachines != null && offlineMachines.length>0){
						accessPanelListener.setRunToolBoxWhenNextOnline(offlineMachines, true, item, sessionsToUse);
					}
				}
			};
			toolPopup.show(currentToolBox, sourceButton);
		}else{
			if(offlineMachines!=null){
				accessPanelListener.setRunToolBoxWhenNextOnline(offlineMachines, false, null,0);
			}
		}
	}

    /**
     * Handles the button actions.
     */
    public void actionPerformed(ActionEvent e) {
        // Stop acts on available machines now and also queues a stop for offline ones.
        if (e.getSource() == stopButton) {
            accessPanelListener.stopOrForgetMachines(machines.getAvailableMachines());
            accessPanelListener.setStopWhenNextOnline(machines.getOfflineMachines(), true);

		} else if (e.getSource() == stopWhenNextOnline) {
			accessPanelListener.setStopWhenNextOnline(machines.getOfflineMachines(), stopWhenNextOnline.isSelected());
        } else if (e.getSource() == notifyButton) {
            // Rechecked at click time: without mass notify rights and outside the trial, a
            // disallowed popup is shown instead of the action.
            if(!accessPanelListener.getTechClient().allowsMassNotify() && !TrialUtils.amTriallingBizOrEnt()){
                TrialUtils.massNotifyDisallowedPopup(SwingUtil.getRootPaneContainer(this), this, accessPanelListener.getTechClient());
            }else {
                accessPanelListener.configureRemoteMachinesNotification(machines.getAvailableMachines());
            }
        } else if (e.getSource() == runToolButton) {
            if(!accessPanelListener.getTechClient().allowsMassToolbox() && !TrialUtils.amTriallingBizOrEnt()){
                TrialUtils.toolboxDisallowedPopup(SwingUtil.getRootPaneContainer(this), this, accessPanelListener.getTechClient());
            }else {
				// The true and false results of getScriptableMachines fill the online and offline
				// parameters; nothing runs until a tool is picked in the popup.
				runToolPopup(machines.getScriptableMachines(true), machines.getScriptableMachines(false), true, AbstractToolPopup.getOSFor(machines, false), machines.allowsScripting, runToolButton, accessPanelListener.getCurrentToolBox());
			}
		} else if (e.getSource() == runToolWhenNextOnline) {
            if(!accessPanelListener.getTechClient().allowsMassToolbox() && !TrialUtils.amTriallingBizOrEnt()){
                TrialUtils.toolboxDisallowedPopup(SwingUtil.getRootPaneContainer(this), this, accessPanelListener.getTechClient());
            }else {

				// The toggle's new state decides between showing the popup and clearing the queued
				// run.
				runToolPopup(machines.getScriptableMachines(true), machines.getScriptableMachines(false), runToolWhenNextOnline.isSelected(), AbstractToolPopup.getOSFor(machines, false), machines.allowsScripting, runToolWhenNextOnline, accessPanelListener.getCurrentToolBox());

			}
        } else if (e.getSource() == blockButton) {
            // Block applies to every selected machine regardless of its state.
            accessPanelListener.setBlockMachine(machines.getAllElements());
        } else if (e.getSource() == forgetButton) {
            // Forget applies only to the offline machines of the selection.
            accessPanelListener.stopOrForgetMachines(machines.getOfflineMachines());
		} else if (e.getSource() == autoUpdateButton || e.getSource() == autoUpdateWhenNextOnline) {
			boolean enable;
			if (e.getSource() == autoUpdateButton) {
				enable = autoUpdateButton.isSelected();
			} else {
				enable = autoUpdateWhenNextOnline.isSelected();
			}
            // Both restart toggles share this branch; the selection is queried with the negation
            // of the new state, and the new state is passed alongside.
            accessPanelListener.setAutoUpdating(machines.getMachinesAutoUpdating(!enable), enable);
        } else if (e.getSource() == upgradeButton) {
            accessPanelListener.upgradeMachines(machines.getUpgradeMachines());
        } else if (e.getSource() == monitorButton) {
            boolean enable = monitorButton.isSelected();
            accessPanelListener.setMonitoring(machines, enable);
        } else if (e.getSource() == configureButton) {
            // The configure row is shown only when exactly one machine is selected and it is
            // available, so the first element is that machine.
            accessPanelListener.configureRemoteMachine(machines.getAllElements()[0]);
        } else if (e.getSource() == migrateButton) {
            migrate(machines.getAvailableMachines(), machines.getOfflineMachines(), true);
        } else if (e.getSource() == migrateWhenNextOnline) {
            // Passing null online machines means only the queued migration is set or cleared.
            migrate(null, machines.getOfflineMachines(), migrateWhenNextOnline.isSelected());
        }
    }



    private void migrate(Machine []onlineMachines, final Machine []offlineMachines, boolean enableOffline) {
		// A cleared toggle removes the queued migration without showing the dialog.
		if(!enableOffline){

			accessPanelListener.setMigrateWhenNextOnline(offlineMachines, false, null,null);

		}else {
			AddRemoveURLDialog dialog = new AddRemoveURLDialog();
			dialog.showDialog(SwingUtil.getRootPaneContainer(this));


			// Cancelling, or leaving both URLs null, changes nothing; otherwise online machines
			// migrate now and offline ones get the same add and remove URLs queued.
			if(dialog.isOK()){
				String add = dialog.getAddURL();
				String remove = dialog.getRemoveURL();

				if(add != null || remove != null) {
					if(onlineMachines!=null){
						accessPanelListener.migrateServices(onlineMachines, add, remove);
					}
					if(offlineMachines!=null){
						accessPanelListener.setMigrateWhenNextOnline(offlineMachines, true, add,remove);
					}
				}
			}
		}
    }

    // The description label is always the component directly after its button.
    private void setButtonAndDescVisible(AbstractButton button, boolean visible){

    	// Linear search by identity; if the button was never added because permissions excluded
    	// it, nothing happens.
    	for(int i=0;i<getComponentCount();i++){

    		if(getComponent(i) == button){
    			getComponent(i).setVisible(visible);
    			getComponent(i+1).setVisible(visible);
    		    break;
    		}

    	}
    	
    }
    
    
    /**
     * This is passed the machines once selected.
     */

    public void initSelectedMachines(MachineSelection machines){

        this.machines = machines;

        
		if(machines.getMachineCount()==1){
			summaryLabel.setVisible(false);
		}else{
			summaryLabel.setText(machines.getMachineCount()+" "+Language.get("ACCESS_MACHINES"));
			summaryLabel.setVisible(true);
		}

		int offline = machines.offlineCount;
        int  available = machines.availableCount;
		int monitorableMachines = machines.allowsMonitoring;
		int restartMachines = machines.needRestartCount;
		int toolableMachines = machines.allowsScripting;

		int upgradeableMachines = machines.needUpgradeCount;
		// Example: 5 available, 1 needing restart and 2 needing upgrade give 3 migratable
		// machines; the migrate row hides when this is 0 or less.
		int migrateMachines = machines.availableCount - restartMachines - upgradeableMachines;


		boolean singleSelection = machines.machineCount==1;
        // Configure needs exactly one selected machine that is also available.
        setButtonAndDescVisible(configureButton, singleSelection && available==1);
        setButtonAndDescVisible(stopButton, available>0);

		setButtonAndDescVisible(stopWhenNextOnline, offline>0);
		setButtonAndDescVisible(blockButton, true);
        setButtonAndDescVisible(forgetButton, machines.offlineCount>0);
		setButtonAndDescVisible(runToolButton, toolableMachines>0);
		setButtonAndDescVisible(runToolWhenNextOnline, (offline>0));

		setButtonAndDescVisible(monitorButton, monitorableMachines>0);
		setButtonAndDescVisible(upgradeButton,upgradeableMachines>0);
		setButtonAndDescVisible(autoUpdateButton, restartMachines>0);
		setButtonAndDescVisible(autoUpdateWhenNextOnline, (offline>0));
		setButtonAndDescVisible(migrateButton, migrateMachines>0);
		setButtonAndDescVisible(migrateWhenNextOnline,  offline>0);

		setButtonAndDescVisible(notifyButton, available>0);

        // The queued heading shows only while at least one queued toggle is visible.
        offlineLabel.setVisible(autoUpdateWhenNextOnline.isVisible() || runToolWhenNextOnline.isVisible() ||
				migrateWhenNextOnline.isVisible() || stopWhenNextOnline.isVisible());

		// Toggles mirror the selection: restart and monitor are selected when their counts are
		// nonzero, and each queue toggle when any machine has that action queued.
		if(machines.autoUpdating == 0) autoUpdateButton.setSelected(false);
		else autoUpdateButton.setSelected(true);
        if(machines.monitored == 0) monitorButton.setSelected(false);
        else monitorButton.setSelected(true);

		stopWhenNextOnline.setSelected(machines.queuedStop>0);
		migrateWhenNextOnline.setSelected(machines.queuedMigrate>0);
		runToolWhenNextOnline.setSelected(machines.queuedRunTool>0);


		//set all the numbers and the toggle but leave other stuff alone.
		if((!singleSelection) || accessPanelListener.getTechClient().amOverMachineLimit()) {

			// Count text is refreshed only for multiple selections or over the machine limit; for
			// a single selection within the limit the earlier text stays.
			runToolButton.setLeftRightText(Language.get("TOOLBOX_RUN"), ""+monitorableMachines);
			stopButton.setLeftRightText(Language.get("ACCESS_STOP"), ""+available);
			blockButton.setLeftRightText(Language.get("ACCESS_BLOCK"), ""+machines.machineCount);
			forgetButton.setLeftRightText(Language.get("ACCESS_FORGET"), ""+machines.machineCount);

			autoUpdateButton.setLeftRightText(Language.get("SG_RESTART_SERVICE_SHORT"), ""+restartMachines);

			upgradeButton.setLeftRightText(Language.get("ACCESS_UPDATE"), ""+upgradeableMachines);
			monitorButton.setLeftRightText(Language.get("MONITOR"), "" + monitorableMachines);
			stopWhenNextOnline.setLeftRightText(Language.get("ACCESS_STOP_NEXT_ONLINE"), "" + available);
			migrateButton.setLeftRightText(Language.get("SG_CONFIGURE_MIGRATE"), "" + migrateMachines);

		}



		// Runs after the visibility pass, so over the machine limit these rows stay hidden
		// whatever the counts allowed.
		if(accessPanelListener.getTechClient().amOverMachineLimit()){
			advancedLabel.setVisible(false);
			setButtonAndDescVisible(monitorButton, false);
			setButtonAndDescVisible(autoUpdateButton,false );
			setButtonAndDescVisible(runToolButton, false);
			setButtonAndDescVisible(notifyButton, false);
		}else{
			advancedLabel.setVisible(true);
		}




    }
    
    

}
