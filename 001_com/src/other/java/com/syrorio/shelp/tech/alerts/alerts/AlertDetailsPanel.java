/*
 * Edits a single alert across three views: configuration, history and the machines that triggered
 * it. Each view is paired with a toggle button by index. Config edits come back through
 * alertModified, which writes the panel state into the alert. If saving is currently paused, the
 * save is queued and then replayed when setAllowSaving(true) is called. Pushed updates reach
 * alertChanged, which refreshes severity and triggered machines only when the ID matches the alert
 * being shown. History is loaded lazily, when its tab is chosen or when a different alert is shown
 * while that tab is open.
 */
package com.syrorio.shelp.tech.alerts.alerts;

import com.syrorio.sgateway.ui.SimpleMachineGroupList;
import com.syrorio.shelp.common.Language;
import com.syrorio.shelp.images.TechnicianIcons;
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
import com.syrorio.shelp.tech.hierarchy.model.TreeGroup;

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
import utils.swing.customlaf.ScaledInsets;
import utils.swing.images.ImageLoader;
import utils.swing.layout.GbPanel;

/**
 * Also receives clicks on triggered machines, and target-editor changes that count as alert edits.
 */
public class AlertDetailsPanel extends AbstractAlertsDetailsPanel implements SimpleMachineGroupList.ButtonClickListener, TargetUIListener {
    
    private GbPanel infoPanelContainer;
    private AlertConfigPanel infoPanel;
    private NoContentsInfoPanel triggeredMachinesContentsInfoPanel;
    private GbPanel triggeredMachinesPanel;
    private SimpleMachineGroupList triggeredMachinesGroupList;
    private AlertHistoryPanel historyPanel;
    private JScrollPane infoPanelScrollPane;
    /**
     * Holds the last alert shown, which is compared by ID to decide whether open history must be
     * reloaded.
     */
    private ResourceContainer selectedAlert = null;
    /**
     * While this is false, edits only set saveQueued instead of reaching the superclass save.
     */
    private boolean allowSaving = true;
    private boolean saveQueued = false;
    private JToggleButton infoViewButton;
    private JToggleButton historyButton;
    private JToggleButton triggeredMachinesButton;
    
    @Override
    public void setTechClient(TechClient techClient) {
	// This method uses historyPanel and infoPanel, so initUI must already have run.
	super.setTechClient(techClient);
	this.historyPanel.setTechClient(techClient);
	this.infoPanel.setTechClient(techClient);
	this.infoPanel.setMachineTreeModel(machineModel);
	// Users without alert-management permission never see the delete, save or active controls.
	boolean canManageAlerts = techClient.getPermissions().canManageMonitoringAlerts();
	this.deleteButton.setVisible(canManageAlerts);
	this.saveButton.setVisible(canManageAlerts);
	this.activeButton.setVisible(canManageAlerts);
	this.activeLabel.setVisible(canManageAlerts);
    }

    public AlertDetailsPanel(MachineTreeModel machineModel, AlertPanelListener alertPanelListener) {
	super(machineModel, alertPanelListener);
    }
    
    
    @Override
    public void alertModified() {
	// The state is written into the alert even when saving is paused, so a later queued save sends
	// the newest edits.
	saveStateToAlert();
	if (allowSaving) {
	    saveQueued = false;
	    super.alertModified();
	}
	else {
	    saveQueued = true;
	}
    }
    
    public void alertChanged(LocatedAlert la) {
	// Updates are ignored when no alert is shown or when the IDs differ. On a match, the inner
	// alert is replaced and its severity and triggered list are shown again.
	if (this.alert != null && la.getID().equals(this.alert.getID())) {
	    ((LocatedAlert) this.alert).setAlert(la.getAlert());
	    ArrayList<String> triggeredMachines = ((LocatedAlert) this.alert).getTriggeredMachines();
	    infoPanel.reloadChanges(((LocatedAlert) this.alert).getSeverity(), triggeredMachines);
	    initTriggeredMachines(triggeredMachines);
	}
    }
    
    protected void saveStateToAlert() {
	this.infoPanel.saveConfiguredAlert();
    }
    
    @Override
    protected void initUI() {
	this.infoPanelContainer = new GbPanel();
	// Components are built before setViewButtons and super.initUI, because those calls receive or
	// lay out these instances.
	this.infoPanel = new AlertConfigPanel(this, machineModel);
	this.triggeredMachinesPanel = new GbPanel(new ScaledInsets(0, 0, 0, 0));
	// This anonymous subclass swaps in the triggered-machine icon, and this panel acts as its
	// click listener.
	this.triggeredMachinesGroupList = new SimpleMachineGroupList(null, null, null, Language.get("VIEW_MACHINE"), this) {
		@Override
		protected Icon getMachineIcon() {
		    return ImageLoader.getImageIcon(TechnicianIcons.MACHINE_TRIGGERED);
		}
	    };
	this.infoPanelContainer.add(this.infoPanel, 0, 0, 1, 1, 1, 1, GridBagConstraints.WEST, GridBagConstraints.BOTH);
	this.triggeredMachinesPanel.add(triggeredMachinesGroupList.getRootComponent(), 0, 0, 1, 1, 1, 1, GridBagConstraints.CENTER,
		GridBagConstraints.BOTH);
	triggeredMachinesGroupList.setScrollPaneBorder(SHBorderFactory.createEmptyBorder());
	this.infoViewButton = new JToggleButton(ImageLoader.getImageIcon(TechnicianIcons.ALERT_CONF_TAB));
	this.infoViewButton.setToolTipText(Language.get("ALERT_VIEW_TOOLTIP"));
	this.triggeredMachinesButton = new JToggleButton(ImageLoader.getImageIcon(TechnicianIcons.ALERT_TRIGGERED_MACHINES_ON));
	this.triggeredMachinesButton.setToolTipText(Language.get("ALERT_MACHINES_TOOLTIP"));
	this.historyButton = new JToggleButton(ImageLoader.getImageIcon(TechnicianIcons.ALERT_HISTORY_TAB));
	this.historyButton.setToolTipText(Language.get("ALERT_HISTORY_TOOLTIP"));
	this.infoPanelScrollPane = new JScrollPane(this.infoPanelContainer);
	this.infoPanelScrollPane.setHorizontalScrollBarPolicy(JScrollPane.HORIZONTAL_SCROLLBAR_NEVER);
	this.infoPanelScrollPane.setBorder(SHBorderFactory.createEmptyBorder());
	this.triggeredMachinesContentsInfoPanel = new NoContentsInfoPanel(Language.get("ALERTS_NO_MACHINES_TRIGGERED"), null, false);
	this.triggeredMachinesContentsInfoPanel.setContentsPanel(this.triggeredMachinesPanel);
	this.historyPanel = new AlertHistoryPanel();
	// Buttons and views pair by index, so infoViewButton shows the config scroll pane,
	// historyButton shows the history panel, and triggeredMachinesButton shows the triggered list.
	super.setViewButtons(new AbstractButton[] { this.infoViewButton, this.historyButton, this.triggeredMachinesButton }, new JComponent[]
		{ this.infoPanelScrollPane, this.historyPanel, this.triggeredMachinesContentsInfoPanel });
	super.initUI();
    }
    
    @Override
    protected String getNoContentMessage() {
	return Language.get("NO_ALERTS");
    }
    
    
    public void setAllowSaving(boolean allowSaving) {
	this.allowSaving = allowSaving;
	// Several edits made while paused are sent as one save. For example, if saving is false and
	// two edits arrive, saveQueued becomes true, and setting saving to true then calls
	// alertModified once, which clears the flag.
	if (allowSaving && saveQueued)  {
	    alertModified();
	}
    }
    
    public void switchToAlertConfigTab() {
	handleViewSwitch(infoViewButton);
    }
    
    @Override
    protected void initUIForSingleAlert(ResourceContainer alert) {
	super.initUIForSingleAlert(this.alert);
	LocatedAlert la = (LocatedAlert) alert;
	ArrayList<String> triggeredMachines = la.getTriggeredMachines();
	 infoPanel.initInfoPanelWith(la, triggeredMachines);
	initTriggeredMachines(triggeredMachines);
	// Example: the history tab is open and the shown alert changes from ID A to ID B, so history
	// reloads. If the same alert is shown again, or another tab is open, it does not reload.
	if (historyButton.isSelected() && (selectedAlert == null || !selectedAlert.getID().equals(alert.getID()))) {
	    loadHistory();
	}
	// This is assigned after the ID comparison above, so the comparison sees the previously shown
	// alert.
	this.selectedAlert = alert;
	setHasContents(selectedAlert != null);
    }
    
    private void initTriggeredMachines(ArrayList<String> triggeredMachines) {
	ArrayList<String[]> groupsToShow = new ArrayList<>();
	ArrayList<String> machineNames = new ArrayList<>();
	ArrayList<String> ids = new ArrayList<>();
	// IDs that the machine model does not know are skipped, and the three lists stay parallel by
	// index for setGroupsToShow.
	for (String id : triggeredMachines) {
	    Machine machine = (Machine) machineModel.getElementWithID(id);
	    if (machine != null) {
		groupsToShow.add(machine.getName().getGroup());
		machineNames.add(machine.getName().getName());
		ids.add(machine.getID());
	    }
	}
	triggeredMachinesContentsInfoPanel.setHasContents(triggeredMachines.size() > 0);
	triggeredMachinesGroupList.setGroupsToShow(groupsToShow, machineNames, ids);
    }
    
    @Override
    public void buttonClicked(Object machineID) {
	// The object passed in is the machine ID that initTriggeredMachines supplied.
	alertPanelListener.showMachineInUI((String) machineID);
    }
    
    @Override
    public void targetUIComplete() {
    }
    @Override
    public void targetUIIncomplete() {
    }
    @Override
    public void targetChanged() {
	// Any target edit goes through the same save-or-queue path as config edits.
	alertModified();
    }
    public void groupsChanged(ResourceContainerGroup parentGroup, ResourceContainerGroup[] insertedChildren, int[] insertedIndices) {
    }
    
    @Override
    protected void notifyViewChange(AbstractButton source, JComponent viewPanel) {
	// Switching to the history view always reloads, even for the same alert.
	if (source == this.historyButton) {
	    loadHistory();
	}
    }
    
    private void loadHistory() {
	// Reads the current alert's ID, so an alert must be set before history is requested.
	String alertID = alert.getID();
	System.out.println("[AlertDetailsPanel] Loading history for " + alertID);
	historyPanel.historySubPanel.showAlertHistory(alertID);
    }
    
    class AlertHistoryPanel extends JPanel {
	public AlertHistorySubPanel historySubPanel = new AlertHistorySubPanel(alertPanelListener);
	public AlertHistoryPanel() {
	    // A 1x1 grid makes the history sub-panel fill all of this view.
	    super(new GridLayout(1, 1));
	    add(this.historySubPanel.getRootComponent());
	}
	
	public void setTechClient(TechClient techClient) {
	    this.historySubPanel.setTechClient(techClient);
	}
    }
    @Override
    public void groupsChanged(TreeGroup parentGroup, TreeGroup[] insertedChildren, int[] indices) {
	// Narrows the generic callback to the typed overload, and the casts need the runtime arrays to
	// be ResourceContainerGroup instances.
	this.groupsChanged((ResourceContainerGroup)parentGroup, (ResourceContainerGroup[])insertedChildren, indices);
	
    }

}
