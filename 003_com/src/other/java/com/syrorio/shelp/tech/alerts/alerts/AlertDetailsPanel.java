/*
 * Shows the details of one located alert in three switchable views: the configuration panel inside
 * a scroll pane, the alert history, and the list of machines that triggered the alert. The toggle
 * buttons and their views are handed to the superclass in initUI, and the superclass reports view
 * switches back through notifyViewChange. Edits from the configuration panel and the target UI go
 * through alertModified, which writes them into the alert and then either forwards them or queues
 * them while saving is disabled. alertChanged and initUIForSingleAlert rebuild the configuration
 * panel and the triggered machine list from the alert's triggered machine IDs.
 */
package com.syrorio.shelp.tech.alerts.alerts;

import com.syrorio.sgateway.ui.SimpleMachineGroupList;
import com.syrorio.shelp.common.Language;
import com.syrorio.shelp.images.Icons;
import com.syrorio.shelp.proxy.techclient.TechClient;
import com.syrorio.shelp.proxy.types.LocatedAlert;
import com.syrorio.shelp.proxy.types.Machine;
import com.syrorio.shelp.proxy.types.ResourceContainer;
import com.syrorio.shelp.tech.access.model.machine.MachineTreeModel;
import com.syrorio.shelp.tech.alerts.AbstractAlertsDetailsPanel;
import com.syrorio.shelp.tech.alerts.AlertPanelListener;
import com.syrorio.shelp.tech.alerts.ResourceContainerGroup;
import com.syrorio.shelp.tech.alerts.alerts.details.AlertConfigPanel;
import com.syrorio.shelp.tech.alerts.alerts.details.AlertHistorySubPanel;

import java.awt.GridBagConstraints;
import java.awt.GridLayout;
import java.util.ArrayList;

import javax.swing.AbstractButton;
import javax.swing.Icon;
import javax.swing.JComponent;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JToggleButton;

import utils.loggingframework.targets.TargetUIListener;
import utils.swing.components.NoContentsInfoPanel;
import utils.swing.customlaf.SHBorderFactory;
import utils.swing.customlaf.SHStyle;
import utils.swing.customlaf.ScaledInsets;
import utils.swing.images.ImageLoader;
import utils.swing.layout.GbPanel;
import utils.switches.Switches;

public class AlertDetailsPanel extends AbstractAlertsDetailsPanel implements SimpleMachineGroupList.ButtonClickListener, TargetUIListener {
	
	
	private GbPanel infoPanelContainer;
	private AlertConfigPanel infoPanel;

	/**
	 * Wraps triggeredMachinesPanel and shows the "no machines triggered" text instead when
	 * setHasContents(false) is called.
	 */
	private NoContentsInfoPanel machinesInfoPanel;
	//lists the machines that have triggered the current alert
	private GbPanel triggeredMachinesPanel;
	private SimpleMachineGroupList triggeredMachinesGroupList;

	private AlertHistoryPanel historyPanel;

	private JScrollPane infoPanelScrollPane;

	private JToggleButton infoViewButton;
	private JToggleButton historyButton;
	private JToggleButton triggeredMachinesButton;

	/**
	 * Alert last shown by initUIForSingleAlert, kept so that showing the same alert again with the
	 * history view open does not reload its history.
	 */
	private ResourceContainer selectedAlert = null;

	/**
	 * While allowSaving is false, edits are still written into the alert but are not passed to the
	 * superclass; saveQueued records that at least one edit was held back, so setAllowSaving(true)
	 * can replay it once.
	 */
	private boolean allowSaving = true;
	private boolean saveQueued = false;
	
	/**
	 * Dereferences historyPanel and infoPanel, so it relies on initUI having run first; the
	 * delete, save and active controls are shown only when the client's permissions allow managing
	 * alerts.
	 */
	@Override
	public void setTechClient(TechClient tc) {
		super.setTechClient(tc);
		historyPanel.setTechClient(tc);
		infoPanel.setTechClient(tc);
		infoPanel.setMachineTreeModel(machineModel);
		boolean canManageAlerts = tc.getPermissions().canManageAlerts();
		deleteButton.setVisible(canManageAlerts);
		saveButton.setVisible(canManageAlerts);
		activeButton.setVisible(canManageAlerts);
		activeLabel.setVisible(canManageAlerts);
	}
	
	
	public AlertDetailsPanel(MachineTreeModel machineModel, AlertPanelListener alertPanelListener) {
		super(machineModel, alertPanelListener);
	}

	
	@Override
	public void alertModified() {
		// The configuration is written into the alert in both branches, so a save replayed later
		// sees the latest edits.
		saveStateToAlert();
		if(allowSaving) {
			saveQueued = false;
			super.alertModified();
		} else {
			saveQueued = true;
		}
	}

	/**
	 * Acts only when an alert is shown and the incoming alert has the same ID; it copies the new
	 * alert data into the shown LocatedAlert, then refreshes the config panel and the machine list
	 * from its triggered machines.
	 */
	public void alertChanged(LocatedAlert la) {
		if(alert != null && la.getID().equals(alert.getID())) {
			((LocatedAlert)alert).setAlert(la.getAlert());
			//reload values...
			ArrayList<String> triggeredMachines = ((LocatedAlert)alert).getTriggeredMachines();

			infoPanel.reloadChanges(triggeredMachines);
			initTriggeredMachines(triggeredMachines);
		}
	}

	protected void saveStateToAlert() {
		infoPanel.saveConfiguredAlert();
	}

	
	/**
	 * Initializes the UI by creating child panels and other components and setting up the layout
	 */
	@Override protected void initUI() {
		
		infoPanelContainer = new GbPanel();
		infoPanel = new AlertConfigPanel(this, machineModel);
		
		triggeredMachinesPanel = new GbPanel(new ScaledInsets(0, 0, 0, 0));
		// Starts with no groups; the anonymous subclass gives every row the triggered-machine
		// icon, and this panel is registered so buttonClicked receives the clicked machine's ID.
		triggeredMachinesGroupList = new SimpleMachineGroupList((String[][])null, null, null, Language.get("VIEW_MACHINE"), this){
			@Override
			protected Icon getMachineIcon() {
				return ImageLoader.getImageIcon(Icons.MACHINE_TRIGGERED);
			}
		};

		infoPanelContainer.add(infoPanel, 0, 0, 1, 1, 1, 1, GridBagConstraints.WEST, GridBagConstraints.BOTH);
		triggeredMachinesPanel.add(triggeredMachinesGroupList.getRootComponent(), 0, 0, 1, 1, 1, 1, GridBagConstraints.CENTER, GridBagConstraints.BOTH);

		triggeredMachinesGroupList.setScrollPaneBorder(SHBorderFactory.createEmptyBorder());

		infoViewButton = new JToggleButton(ImageLoader.getImageIcon("images/svg/general/spanner-dark.svg,16"));
		infoViewButton.setToolTipText(Language.get("ALERT_VIEW_TOOLTIP"));
		
		triggeredMachinesButton = new JToggleButton(ImageLoader.getImageIcon(Icons.ALERT_TRIGGERED_MACHINES_ON));
		triggeredMachinesButton.setToolTipText(Language.get("ALERT_MACHINES_TOOLTIP"));

		historyButton = new JToggleButton(ImageLoader.getImageIcon("images/svg/general/clock-simple.svg,16"));
		historyButton.setToolTipText(Language.get("ALERT_HISTORY_TOOLTIP"));
		
		infoPanelScrollPane = new JScrollPane(infoPanelContainer);
		infoPanelScrollPane.setHorizontalScrollBarPolicy(JScrollPane.HORIZONTAL_SCROLLBAR_NEVER);
		infoPanelScrollPane.setBorder(SHBorderFactory.createEmptyBorder());

		infoPanelScrollPane.getVerticalScrollBar().setUnitIncrement(SHStyle.SCROLL_UNIT_INCREMENT);
		infoPanelScrollPane.getVerticalScrollBar().setBlockIncrement(SHStyle.SCROLL_BLOCK_INCREMENT);
		
		machinesInfoPanel = new NoContentsInfoPanel(Language.get("ALERTS_NO_MACHINES_TRIGGERED"), null, false);
		machinesInfoPanel.setContentsPanel(triggeredMachinesPanel);
		
		historyPanel = new AlertHistoryPanel();


		// The arrays pair by index: infoViewButton with the scroll pane, historyButton with
		// historyPanel, triggeredMachinesButton with machinesInfoPanel; they are set before
		// super.initUI so it can build the view switcher.
		super.setViewButtons(new AbstractButton[]{infoViewButton, historyButton, triggeredMachinesButton}, new JComponent[]{infoPanelScrollPane, historyPanel, machinesInfoPanel});
		super.initUI();
		
	}
	
	
	/**
	 * Re-enabling with a queued edit calls alertModified once, which clears saveQueued; disabling
	 * only defers later edits.
	 */
	public void setAllowSaving(boolean allowSaving) {
		this.allowSaving = allowSaving;
		if(allowSaving && saveQueued) {
			alertModified();
		}
	}
	
	class AlertHistoryPanel extends JPanel {
		
		public AlertHistorySubPanel historySubPanel;
		
		public AlertHistoryPanel() {
			super(new GridLayout(1, 1));
			historySubPanel = new AlertHistorySubPanel(alertPanelListener);
			add(historySubPanel.getRootComponent());
		}

		public void setTechClient(TechClient tc) {
			this.historySubPanel.setTechClient(tc);
		}
	}
	
	public void switchToAlertConfigTab() {
		handleViewSwitch(this.infoViewButton);
	}
	
	@Override
	protected void initUIForSingleAlert(ResourceContainer alert){
		super.initUIForSingleAlert(this.alert);
		
		LocatedAlert la = (LocatedAlert)alert;
		ArrayList<String> triggeredMachines = la.getTriggeredMachines();
		
		this.infoPanel.initInfoPanelWith(la, triggeredMachines);
		initTriggeredMachines(triggeredMachines);
		
		// History is fetched here only if the history view is selected and this is the first alert
		// shown or a different one than before; otherwise it is loaded when the user switches to
		// the history view.
		if(this.historyButton.isSelected() && (this.selectedAlert == null || !this.selectedAlert.getID().equals(alert.getID()))) {
			//only load history if history panel is currently visible
			this.loadHistory();
		}
		
		this.selectedAlert = alert;
	}

	/**
	 * Resolves each ID through the machine model into three parallel lists (group, name, ID) that
	 * share an index; unknown IDs are skipped, but the contents flag counts all IDs passed in,
	 * e.g. IDs [a, b] with only a known give one row and the panel still counts as having
	 * contents.
	 */
	private void initTriggeredMachines(ArrayList<String> triggeredMachines){
		ArrayList<String[]> groupsToShow = new ArrayList<String[]>();
		ArrayList<String> machineNames = new ArrayList<String>();
		ArrayList<String> ids = new ArrayList<String>();

		for(String id: triggeredMachines){
			Machine m = machineModel.getElementWithID(id);
			if(m!=null){
				groupsToShow.add(m.getName().getGroup());
				machineNames.add(m.getName().getName());
				ids.add(m.getID());
			}
		}

		this.machinesInfoPanel.setHasContents(triggeredMachines.size() > 0);

		triggeredMachinesGroupList.setGroupsToShow(groupsToShow, machineNames, ids);

	}

	@Override
	public void buttonClicked(Object machineID) {
		this.alertPanelListener.showMachineInUI((String)machineID);
	}
	
	@Override
	public void targetUIComplete() {
		//do nothing
	}

	@Override
	public void targetUIIncomplete() {
		//do nothing
	}

	/**
	 * Changes in the target UI count as alert edits and go through the same save-or-queue path.
	 */
	@Override
	public void targetChanged() {
		this.alertModified();
	}

	@Override
	public void groupsChanged(ResourceContainerGroup parentGroup, ResourceContainerGroup[] insertedChildren, int[] insertedIndices) {
		//do nothing
	}


	@Override
	protected void notifyViewChange(AbstractButton source, JComponent viewPanel) {
		if(source == historyButton) {
			this.loadHistory();
		}
	}
	
	/**
	 * Uses the ID of the currently shown alert; the request is sent only when the sub alert
	 * history switch is on, otherwise only the log line is printed.
	 */
	private void loadHistory() {
		String alertID = alert.getID();
		System.out.println("[AlertDetailsPanel] Loading history for "+alertID);
		if(Switches.SH_subAlertHistoryPanel) {
			this.historyPanel.historySubPanel.showAlertHistory(alertID);
		}
	}
}
