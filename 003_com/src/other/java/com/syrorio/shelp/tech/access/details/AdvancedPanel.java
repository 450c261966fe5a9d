/*
 * Builds a Swing panel of actions for the machines picked in the access view, each shown as a
 * button with a description beside it, and passes clicks on to the AccessPanelListener. The
 * constructor runs initUI, which creates every button but places only the summary heading.
 * initUIWithPermissions then lays out a row for each button that the permissions and entitlements
 * allow, grouped under an advanced heading and a heading for actions queued for offline machines.
 * initSelectedMachines stores the MachineSelection, shows or hides rows from its counts and sets
 * toggle states. It must run before any click, since actionPerformed reads that selection to
 * choose target machines.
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
import com.syrorio.shelp.tech.utils.tools.dialog.PickAndRunToolRunDialog;

import java.awt.GridBagConstraints;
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
import utils.swing.dialog.glassdialog.SHGlassOptionPane;
import utils.swing.images.ImageLoader;
import utils.swing.layout.GbPanel;
import utils.switches.Switches;

public class AdvancedPanel extends GbPanel implements ActionListener {
	
	/**
	 * Plain buttons act at once. Their optional right-hand text is set to a machine count by
	 * initSelectedMachines.
	 */
	private LeftRightButton stopButton, blockButton, forgetButton, configureButton, migrateButton, restartButton, rebootButton, runToolButton;
	private LeftRightButton upgradeButton,  notifyButton;
	private AccessPanelListener		accessPanelListener;
	/**
	 * Stays null until initSelectedMachines runs; actionPerformed and migrate dereference it
	 * without a check.
	 */
	private MachineSelection		machines;
	/**
	 * Toggle buttons whose selected state shows and sets whether an action is on for the
	 * selection. The WhenNextOnline ones queue or unqueue an action for offline machines.
	 */
	private LeftRightToggleButton 	autoUpdateButton, monitorButton, stopWhenNextOnline, autoUpdateWhenNextOnline, 
										migrateWhenNextOnline, runToolWhenNextOnline;
	/**
	 * summaryLabel heads the whole panel; advancedLabel and offlineLabel head the two button
	 * groups placed by initUIWithPermissions.
	 */
	private JLabel					summaryLabel, advancedLabel, offlineLabel;
	
	public AdvancedPanel(AccessPanelListener accessPanelListener) {
		super(new ScaledInsets(3, 3, 3, 3));
		setBorder(SHBorderFactory.createEmptyBorder(3, 0, 0, 0));
		this.accessPanelListener = accessPanelListener;
		// Only creates the components; no action rows exist until initUIWithPermissions is called.
		initUI();
	}
	
	private JLabel getDescLabel(String text) {
		// The "<html>" prefix makes Swing render the text as HTML.
		JLabel descLabel = new JWrapLabel("<html>" + text);
		descLabel.setFont(SHStyle.smallerFont);
		descLabel.setForeground(SHStyle.EXAMPLE_TEXT_COLOR);
		return descLabel;
	}
	
	public void initUI() {
		stopButton = new LeftRightButton(Language.get("ACCESS_STOP"), ImageLoader.getImageIcon("images/svg/general/remove.svg,16"));
		
		// Each WhenNextOnline toggle reuses the icon and text key of the immediate action it
		// queues, so both rows look alike and differ only by section heading and count text.
		stopWhenNextOnline = new LeftRightToggleButton(Language.get("ACCESS_STOP_NEXT_ONLINE"), ImageLoader.getImageIcon("images/svg/general/remove.svg,16"));
		blockButton = new LeftRightButton(Language.get("ACCESS_BLOCK"), ImageLoader.getImageIcon("images/svg/general/accessdenied.svg,16"));
		forgetButton = new LeftRightButton(Language.get("ACCESS_FORGET"), ImageLoader.getImageIcon("images/svg/general/eraser.svg,16"));
		autoUpdateButton = new LeftRightToggleButton(Language.get("SG_RESTART_SERVICE_SHORT"), ImageLoader.getImageIcon("images/svg/machine-state/restart.svg,16"));
		autoUpdateWhenNextOnline = new LeftRightToggleButton(Language.get("SG_RESTART_SERVICE_SHORT"), ImageLoader.getImageIcon("images/svg/machine-state/restart.svg,16"));
		upgradeButton = new LeftRightButton(Language.get("ACCESS_UPDATE"), ImageLoader.getImageIcon("images/svg/machine-state/upgrade.svg,16"));
		
		monitorButton = new LeftRightToggleButton(Language.get("MONITOR"), ImageLoader.getImageIcon("images/svg/charts/meter.svg,16"));
		configureButton = new LeftRightButton(Language.get("SG_CONFIGURE_SERVICE_SHORT"), ImageLoader.getImageIcon("images/svg/general/spanner-dark.svg,16"));
		
		runToolButton = new LeftRightButton(Language.get("TOOLBOX_RUN"), ImageLoader.getImageIcon("images/svg/general/box.svg,16")); 
		runToolWhenNextOnline = new LeftRightToggleButton(Language.get("TOOLBOX_RUN"), ImageLoader.getImageIcon("images/svg/general/box.svg,16")); 
		
		migrateButton = new LeftRightButton(Language.get("SG_CONFIGURE_MIGRATE"), ImageLoader.getImageIcon("images/svg/general/truck.svg,16"));
		migrateWhenNextOnline = new LeftRightToggleButton(Language.get("SG_CONFIGURE_MIGRATE"), ImageLoader.getImageIcon("images/svg/general/truck.svg,16"));
		
		restartButton = new LeftRightButton(Language.get("SG_RESTART_SERVICE"), ImageLoader.getImageIcon("images/svg/general/circle-remove.svg,16"));
		rebootButton = new LeftRightButton(Language.get("SG_REBOOT_COMPUTER"), ImageLoader.getImageIcon("images/svg/computing/power-off-red.svg,16"));
 
		notifyButton = new LeftRightButton(Language.get("RANOTIFY_BUTTON"), ImageLoader.getImageIcon("images/svg/chat/chat.svg,16"));

		summaryLabel = new JLabel(Language.get("ADVANCED_MACHINE_SETTINGS"));
		summaryLabel.setBorder(SHBorderFactory.createEmptyBorder(3, 0, 3, 0));
		summaryLabel.setFont(SHStyle.largeFont);
		// Kept hidden because a single selection needs no count heading.
		summaryLabel.setVisible(false); //initSelectedMachines will make it appear if appropriate
		
		advancedLabel = new JLabel(Language.get("ADVANCED_MACHINE_SETTINGS"));
		advancedLabel.setBorder(SHBorderFactory.createEmptyBorder(8, 0, 3, 0));
		advancedLabel.setFont(SHStyle.largeFont);

		offlineLabel = new JLabel(Language.get("ADVANCED_QUEUE_ACTIONS"));
		offlineLabel.setBorder(SHBorderFactory.createEmptyBorder(8, 0, 3, 0));
		offlineLabel.setFont(SHStyle.largeFont);

		// The summary takes row 0, so getComponentCount() is 1 when initUIWithPermissions picks
		// its first row.
		int Y = 0;
		add(summaryLabel, 0, Y++, 2, 1, 1, 0, GridBagConstraints.NORTH, GridBagConstraints.HORIZONTAL);
	}

	/**
	 * Must run after initUI and once only, since it appends rows after the existing components and
	 * registers this panel as a listener on each button added.
	 */
	public void initUIWithPermissions(TechGroupPermissions permissions) {
		boolean allowsMassNotify = accessPanelListener.getTechClient().allowsMassNotify();
		boolean allowsMassToolbox = accessPanelListener.getTechClient().allowsMassToolbox();
		int firstAdvanced = -1, firstOffline = -1;
		
		// A business or enterprise trial unlocks the mass notify and mass toolbox rows even when
		// the client does not allow them. actionPerformed repeats the same check when clicked.
		if (TrialUtils.amTriallingBizOrEnt()) {
			allowsMassNotify = true;
			allowsMassToolbox = true;
		}
		
		// allButtons and descs are parallel lists: index i of descs is the description shown
		// beside button i. Each add to one list must be paired with an add to the other.
		ArrayList<AbstractButton> allButtons = new ArrayList<AbstractButton>();
		ArrayList<String> descs = new ArrayList<String>();
		// Rows continue below whatever initUI already placed, here just the summary label at row
		// 0.
		int Y = this.getComponentCount();
		
		//summaryLabel - done before
		
		if (permissions.canManageMonitoring()) {
			allButtons.add(monitorButton);
			descs.add(Language.get("ACCESS_MONITOR_DESC"));
		}
		
		if (permissions.canManagePersistentConnections()) {
			allButtons.add(upgradeButton);
			descs.add(Language.get("ACCESS_UPDATE_DESC"));
			
			allButtons.add(autoUpdateButton);
			descs.add(Language.get("ACCESS_RESTART_DESC") + " " + Language.get("ACCESS_RESTART_DESC2"));
			
			allButtons.add(configureButton);
			descs.add(Language.get("SG_CONFIGURE_SERVICE_DESC"));
		}
		
		if (allowsMassToolbox && permissions.canRunTools()) {
			allButtons.add(runToolButton);
			descs.add(Language.get("TOOLBOX_DESCRIPTION"));
		}
		
		if (Switches.SH_remoteAccessNotify && permissions.canRunTools()) {
			allButtons.add(notifyButton);
			descs.add(Language.get("RANOTIFY_DESCRIPTION"));
		}
		
		if (permissions.canManagePersistentConnections()) {
			// Remembers the index where the advanced group starts, so the loop below can insert
			// advancedLabel just before that button. It stays -1 when the permission is missing,
			// and then no heading is placed.
			firstAdvanced = allButtons.size();
			allButtons.add(forgetButton);
			descs.add(Language.get("ACCESS_FORGET_DESC"));
			
			allButtons.add(stopButton);
			descs.add(Language.get("ACCESS_STOP_DESC"));
			
			allButtons.add(blockButton);
			descs.add(Language.get("ACCESS_BLOCK_DESC"));
	
			allButtons.add(migrateButton);
			descs.add(Language.get("ACCESS_MIGRATE_DESC"));

			allButtons.add(restartButton);
			descs.add(Language.get("FORCE_ACCESS_RESTART_DESC"));
	
			allButtons.add(rebootButton);
			descs.add(Language.get("ACCESS_REBOOT_DESC"));
		}
		
		if (permissions.canManagePersistentConnections()) {
			// firstOffline marks the first queued-for-offline button, whichever block adds it. The
			// later blocks set it only while it is still -1. For example, without connection
			// permission but with tool rights, runToolWhenNextOnline is at index 2 after monitor
			// and run tool, and offlineLabel goes above it.
			firstOffline = allButtons.size();
			allButtons.add(autoUpdateWhenNextOnline);
			descs.add(Language.get("ACCESS_RESTART_DESC") + " " + Language.get("ACCESS_RESTART_DESC2"));
		} else {
			// A toggle not added to the panel is hidden directly. Otherwise its default visible
			// state would keep offlineLabel showing in initSelectedMachines, which tests these
			// toggles' isVisible().
			autoUpdateWhenNextOnline.setVisible(false);
		}
		
		if (allowsMassToolbox && permissions.canRunTools()) {
			if (firstOffline == -1)
				firstOffline = allButtons.size();
			allButtons.add(runToolWhenNextOnline);
			descs.add(Language.get("TOOLBOX_DESCRIPTION"));
		} else {
			runToolWhenNextOnline.setVisible(false);
		}

		
		if (permissions.canManagePersistentConnections()) {
			if (firstOffline == -1) 
				firstOffline = allButtons.size();
			allButtons.add(stopWhenNextOnline);
			descs.add(Language.get("ACCESS_STOP_DESC"));
	
			allButtons.add(migrateWhenNextOnline);
			descs.add(Language.get("ACCESS_MIGRATE_DESC"));
		} else {
			stopWhenNextOnline.setVisible(false);
			migrateWhenNextOnline.setVisible(false);
		}

		
		// Each row is a button in column 0 and its description in column 1, added right after it.
		// setButtonAndDescVisible relies on that order. A heading, when present, takes its own row
		// and is added before the button, so it never falls between the pair.
		for (int i=0; i<allButtons.size(); i++) {
			AbstractButton button = allButtons.get(i);
			if (button instanceof LeftRightButtonInterface)
				((LeftRightButtonInterface)button).setRightColour(SHStyle.EXAMPLE_TEXT_COLOR);
			button.addActionListener(this);
			button.setHorizontalAlignment(SwingConstants.LEFT);
			JLabel descLabel = getDescLabel(descs.get(i));
			
			if (firstAdvanced != -1 && i == firstAdvanced)
				add(advancedLabel, 							0,		Y++, 2, 1, 1,		0,			GridBagConstraints.NORTH, GridBagConstraints.HORIZONTAL);
			else if (firstOffline != -1 && i == firstOffline)
				add(offlineLabel, 							0,		Y++, 2, 1, 1,		0,			GridBagConstraints.NORTH, GridBagConstraints.HORIZONTAL);
			
			add(button,		0,		Y,   1, 1, 0,		0,			GridBagConstraints.CENTER,  GridBagConstraints.HORIZONTAL, new ScaledInsets(3, 5, 3, 10));
			// The large x weight gives the description column all spare width, so buttons stay at
			// their preferred size.
			add(descLabel, 	1,		Y++, 1, 1, 1000,	0,			GridBagConstraints.WEST,  GridBagConstraints.HORIZONTAL);
		}
		
		// An empty filler with y weight 1 soaks up spare height, so the rows stay packed at the
		// top.
		add(new JPanel(), 							0,		Y++, 1, 1, 1,		1,			GridBagConstraints.CENTER, GridBagConstraints.BOTH);		
	}

	/**
	 * Single-machine entry point. The tool is offered for that machine with the listener's current
	 * toolbox.
	 */
	public void runToolPopup(Machine machine, JComponent sourceButton) {
		runToolPopup(machine, sourceButton, accessPanelListener.getCurrentToolBox());
	}
	
	private void runToolPopup(Machine machine, JComponent sourceButton, ToolBox toolBox) {
		// The lone machine is treated as online with no offline list. The scripting count is 1 or
		// 0 depending on whether the machine allows scripting, and this count is passed to the
		// dialog with the machine's operating systems.
		runToolPopup(new Machine[] {machine}, null, true, AbstractToolPopup.getOSFor(machine), machine.allowScripting() ? 1 : 0, sourceButton, toolBox);
	}
	
	/**
	 * When enable is true, a tool picker opens. The chosen tool runs now on the online machines
	 * and is queued for the offline ones, and an empty or null array is skipped. When enable is
	 * false, no dialog opens and any queued tool run is cleared for the offline machines.
	 */
	private void runToolPopup(Machine[] onlineMachines, Machine[] offlineMachines, boolean enable, int[] operatingSystemsIncluded, int allowScriptingCount, JComponent sourceButton, ToolBox toolBox) {
		if (enable) {
			PickAndRunToolRunDialog toolPopup = new PickAndRunToolRunDialog(allowScriptingCount, operatingSystemsIncluded) {
				@Override
				protected void executeTool(ToolBoxItem item, int sessionsToUse) {
					if (onlineMachines != null && onlineMachines.length > 0)
						AdvancedPanel.this.accessPanelListener.runToolBoxItem(onlineMachines, item, sessionsToUse);
					if (offlineMachines != null && offlineMachines.length > 0)
						AdvancedPanel.this.accessPanelListener.setRunToolBoxWhenNextOnline(offlineMachines, true, item, sessionsToUse);
				}
			};
			toolPopup.show(toolBox, sourceButton);
		} else if (offlineMachines != null) {
			// Reached when the runToolWhenNextOnline toggle is cleared, turning the queued run off
			// with no item and zero sessions.
			accessPanelListener.setRunToolBoxWhenNextOnline(offlineMachines, false, null, 0);
		}
	}
	
	@Override
	public void actionPerformed(ActionEvent e) {
		if (e.getSource() == stopButton) {
			// Stop acts on machines that are available now and queues the same stop for the
			// offline ones, so one click covers the whole selection.
			accessPanelListener.stopOrForgetMachines(this.machines.getAvailableMachines(), true);
			this.accessPanelListener.setStopWhenNextOnline(this.machines.getOfflineMachines(), true, false);
		} else if (e.getSource() == stopWhenNextOnline) {
			this.accessPanelListener.setStopWhenNextOnline(this.machines.getOfflineMachines(), stopWhenNextOnline.isSelected(), true);
		} else if (e.getSource() == notifyButton) {
			if (!accessPanelListener.getTechClient().allowsMassNotify() && !TrialUtils.amTriallingBizOrEnt()) {
				TrialUtils.massNotifyDisallowedPopup(SwingUtil.getRootPaneContainer(this), this, accessPanelListener.getTechClient());
			} else {
				accessPanelListener.configureRemoteMachinesNotification(this.machines.getAvailableMachines());
			}
		} else if (e.getSource() == runToolButton) {
			if (!accessPanelListener.getTechClient().allowsMassToolbox() && !TrialUtils.amTriallingBizOrEnt()) {
				TrialUtils.toolboxDisallowedPopup(SwingUtil.getRootPaneContainer(this), this, accessPanelListener.getTechClient());
			} else {
				// Scriptable machines are split by the boolean argument into two arrays, passed as
				// the online and offline lists. enable is true here, so the picker always opens.
				runToolPopup(machines.getScriptableMachines(true), machines.getScriptableMachines(false), true, AbstractToolPopup.getOSFor(machines, false), machines.allowsScripting, runToolButton, accessPanelListener.getCurrentToolBox());
			}
		} else if (e.getSource() == runToolWhenNextOnline) {
			if (!accessPanelListener.getTechClient().allowsMassToolbox() && !TrialUtils.amTriallingBizOrEnt()) {
				TrialUtils.toolboxDisallowedPopup(SwingUtil.getRootPaneContainer(this), this, accessPanelListener.getTechClient());
			} else {
				// The toggle's new selected state decides between opening the picker to queue a
				// tool and clearing an existing queued run.
				runToolPopup(machines.getScriptableMachines(true), machines.getScriptableMachines(false), runToolWhenNextOnline.isSelected(), AbstractToolPopup.getOSFor(machines, false), machines.allowsScripting, runToolWhenNextOnline, accessPanelListener.getCurrentToolBox());
			}
		} else if (e.getSource() == blockButton) {
			accessPanelListener.setBlockMachine(machines.getAllElements());
		} else if (e.getSource() == forgetButton) {
			accessPanelListener.stopOrForgetMachines(this.machines.getOfflineMachines(), true);
		} else if (e.getSource() == autoUpdateButton || e.getSource() == autoUpdateWhenNextOnline) {
			boolean value = false;
			if (e.getSource() == autoUpdateButton) {
				value = autoUpdateButton.isSelected();
			} else {
				value = autoUpdateWhenNextOnline.isSelected();
			}
			accessPanelListener.setAutoUpdating(this.machines.getMachinesAutoUpdating(!value), value);
		} else if (e.getSource() == upgradeButton) {
			accessPanelListener.upgradeMachines(machines.getUpgradeMachines());
		} else if (e.getSource() == monitorButton) {
			boolean enable = monitorButton.isSelected();
			accessPanelListener.setMonitoring(machines, enable);
		} else if (e.getSource() == configureButton) {
			// Takes the first element without a length check. initSelectedMachines shows this
			// button only when the selection is a single available machine.
			accessPanelListener.configureRemoteMachine(machines.getAllElements()[0]);
		} else if (e.getSource() == rebootButton) {
			if (SHGlassOptionPane.showConfirmDialog(SwingUtil.getRootPaneContainer(this), Language.get("SG_REBOOT_CONFIRM_MSG"), Language.get("SG_REBOOT_CONFIRM_TITLE"), ImageLoader.getImageIcon("images/svg/computing/power-off-red.svg,48"), Language.get("SG_REBOOT_COMPUTER"))) {
				Machine[] list = machines.getAvailableMachines();
				// Each machine gets its own request inside try/catch, so a failure on one is
				// printed and the loop goes on to the rest.
				for (Machine machine: list) {
					try {
						System.out.println("[TechUI] *** Requesting reboot of " + machine + " ***");
						this.accessPanelListener.getTechClient().rebootComputerViaSecMsg(machine.getMachineID());
					} catch (Exception x) {
						x.printStackTrace();
					}
				}
			}
		} else if (e.getSource() == restartButton) {
			if (SHGlassOptionPane.showConfirmDialog(SwingUtil.getRootPaneContainer(this), Language.get("SG_RESTART_CONFIRM_MSG"), Language.get("SG_RESTART_CONFIRM_TITLE"), ImageLoader.getImageIcon("images/svg/general/circle-remove.svg,48"), Language.get("SG_RESTART_SERVICE"))) {
				Machine[] list = machines.getAvailableMachines();
				for (Machine machine: list) {
					try {
						System.out.println("[TechUI] *** Requesting restart of " + machine + " ***");
						this.accessPanelListener.getTechClient().restartServiceViaSecMsg(machine.getMachineID());
					} catch (Exception x) {
						x.printStackTrace();
					}
				}
			}
		} else if (e.getSource() == migrateButton) {
			// Migrate sends the URLs to available machines now and queues them for offline ones,
			// which is why enableOffline is true.
			this.migrate(machines.getAvailableMachines(), machines.getOfflineMachines(), true);
		} else if (e.getSource() == this.migrateWhenNextOnline) {
			this.migrate(null, machines.getOfflineMachines(), this.migrateWhenNextOnline.isSelected());
		}
	}
	
	/**
	 * With enableOffline false, the queued migration is cleared for the offline machines.
	 * Otherwise the URL dialog opens, and nothing is sent if it is cancelled or if both URLs come
	 * back null.
	 */
	private void migrate(Machine[] onlineMachines, Machine[] offlineMachines, boolean enableOffline) {
		if (!enableOffline) { //Assumes only offline here (see above)
			accessPanelListener.setMigrateWhenNextOnline(offlineMachines, false, null, null);
		} else {
			AddRemoveURLDialog dialog = new AddRemoveURLDialog();
			dialog.showDialog(SwingUtil.getRootPaneContainer(this));
			if (dialog.isOK()) {
				String add = dialog.getAddURL();
				String remove = dialog.getRemoveURL();
				if (add != null || remove != null) {
					if (onlineMachines != null)
						accessPanelListener.migrateServices(onlineMachines, add, remove);
					if (offlineMachines != null)
						accessPanelListener.setMigrateWhenNextOnline(offlineMachines, true, add, remove);
				}
			}
		}
	}
	
	/**
	 * Finds the button among this panel's direct children and sets the same visibility on the
	 * component after it, its description. It does nothing if the button was never added, as
	 * happens when permissions left it out.
	 */
	private void setButtonAndDescVisible(AbstractButton button, boolean visible) {
		for (int i=0; i<this.getComponentCount(); i++) {
			if (this.getComponent(i) == button) {
				this.getComponent(i).setVisible(visible); //assumes description is after the button
				this.getComponent(i+1).setVisible(visible);
				return;
			}
		}
	}
	
	/**
	 * Called each time the selection changes. It runs after initUIWithPermissions, because rows
	 * are shown and hidden by searching the panel's components.
	 */
	public void initSelectedMachines(MachineSelection machines) {
		this.machines = machines;
		if (machines.getMachineCount() == 1) {
			summaryLabel.setVisible(false);
		} else {
			// For example, three machines give the heading "3" followed by the localized word for
			// machines. A count of 0 also reaches this branch.
			summaryLabel.setText(machines.getMachineCount() + " " + Language.get("ACCESS_MACHINES"));
			summaryLabel.setVisible(true);			
		}
		int offline = machines.offlineCount;
		int available = machines.availableCount;
		int monitorable = machines.allowsMonitoring;
		int updatable = machines.needRestartCount;
		int scriptable = machines.allowsScripting;
		int upgradable = machines.needUpgradeCount;
		// Available machines that need neither a restart nor an upgrade. For example, 5 available,
		// 1 needing a restart and 2 needing an upgrade leave 2 migratable, and the migrate row
		// shows only when this is above zero.
		int migratable = machines.availableCount - updatable - upgradable;
		int supportsRestart = machines.supportsRestartAndReboot;
		boolean singleSelection = machines.machineCount == 1;
		
		setButtonAndDescVisible(configureButton, singleSelection && available == 1); 
		setButtonAndDescVisible(stopButton, available > 0); 
		setButtonAndDescVisible(stopWhenNextOnline, offline > 0);
		setButtonAndDescVisible(blockButton, true); 
		
		setButtonAndDescVisible(forgetButton, machines.offlineCount > 0); 
			
		setButtonAndDescVisible(runToolButton, scriptable > 0); 
		setButtonAndDescVisible(runToolWhenNextOnline, offline > 0);
		
		setButtonAndDescVisible(monitorButton, monitorable > 0); 
		
		setButtonAndDescVisible(upgradeButton, upgradable > 0); 
		
		setButtonAndDescVisible(autoUpdateButton, updatable > 0); 
		setButtonAndDescVisible(autoUpdateWhenNextOnline, offline > 0); 
		
		setButtonAndDescVisible(migrateButton, migratable > 0); 
		setButtonAndDescVisible(migrateWhenNextOnline, offline > 0);
		
		setButtonAndDescVisible(restartButton, available > 0 && supportsRestart > 0);
		setButtonAndDescVisible(rebootButton, available > 0 && supportsRestart > 0);

		setButtonAndDescVisible(notifyButton, available > 0);
		
		//Only hide if nothing in it
		offlineLabel.setVisible(autoUpdateWhenNextOnline.isVisible() || runToolWhenNextOnline.isVisible() || migrateWhenNextOnline.isVisible() || stopWhenNextOnline.isVisible());

		// A toggle shows as on when at least one selected machine has the feature, for example
		// when 1 of 4 machines is auto-updating.
		if (machines.autoUpdating == 0)
			autoUpdateButton.setSelected(false);
		else
			autoUpdateButton.setSelected(true);

		if (machines.monitored == 0)
			monitorButton.setSelected(false);
		else
			monitorButton.setSelected(true);

		stopWhenNextOnline.setSelected(machines.queuedStop > 0);
		
		this.migrateWhenNextOnline.setSelected(machines.queuedMigrate > 0);
		
		this.runToolWhenNextOnline.setSelected(machines.queuedRunTool > 0);
	
		// Counts appear as the buttons' right-hand text when several machines are selected or the
		// client is over its machine limit. A single selection under the limit keeps the plain
		// labels.
		if (!singleSelection || accessPanelListener.getTechClient().amOverMachineLimit()) {
			runToolButton.setLeftRightText(Language.get("TOOLBOX_RUN"), "" + monitorable);
			stopButton.setLeftRightText(Language.get("ACCESS_STOP"), "" + available);
			blockButton.setLeftRightText(Language.get("ACCESS_BLOCK"), "" + machines.machineCount);
			forgetButton.setLeftRightText(Language.get("ACCESS_FORGET"), "" + machines.machineCount);

			autoUpdateButton.setLeftRightText(Language.get("SG_RESTART_SERVICE_SHORT"), "" + updatable);
			upgradeButton.setLeftRightText(Language.get("ACCESS_UPDATE"), "" + upgradable);

			monitorButton.setLeftRightText(Language.get("MONITOR"), "" + monitorable);
			
			restartButton.setLeftRightText(Language.get("SG_RESTART_SERVICE"), "" + supportsRestart);
			rebootButton.setLeftRightText(Language.get("SG_REBOOT_COMPUTER"), "" + supportsRestart);
			
			stopWhenNextOnline.setLeftRightText(Language.get("ACCESS_STOP_NEXT_ONLINE"), "" + available);
			
			migrateButton.setLeftRightText(Language.get("SG_CONFIGURE_MIGRATE"), "" + migratable);
		}
		
		// Runs last so it overrides the visibility set above. Over the machine limit, the monitor,
		// restart-toggle, run-tool and notify rows and the advanced heading are hidden whatever
		// the counts.
		if (accessPanelListener.getTechClient().amOverMachineLimit()) {
			advancedLabel.setVisible(false);
			setButtonAndDescVisible(monitorButton, false);
			setButtonAndDescVisible(autoUpdateButton, false);
			setButtonAndDescVisible(runToolButton, false);
			
			setButtonAndDescVisible(notifyButton, false);
		} else {
			advancedLabel.setVisible(true);
		}
	}
}
