/*
 * Shows alerts grouped in a tree-backed table and adds a button that creates new alerts. When the
 * button is pressed, the panel checks whether the tech client allows alerts. If it does not, a
 * trial popup is shown. Otherwise a new alert is built on the TECH_CLIENT_TRANSACTIONS pool and
 * added to the tree model, and then, back on the Swing thread, it is selected and reported to the
 * AlertPanelListener. setTechClient must be called before the button is pressed, and
 * getCustomButtons must run before updateUIWithPermissions, because both rely on fields those
 * calls set.
 */
package com.syrorio.shelp.tech.alerts.alerts;

import com.syrorio.shelp.common.Language;
import com.syrorio.shelp.proxy.TechGroupPermissions;
import com.syrorio.shelp.proxy.techclient.TechClient;
import com.syrorio.shelp.proxy.types.LocatedAlert;
import com.syrorio.shelp.proxy.types.MachineName;
import com.syrorio.shelp.proxy.types.ResourceContainer;
import com.syrorio.shelp.proxy.types.alertlocs.AllMachinesAloc;
import com.syrorio.shelp.proxy.types.alerts.BasicAlert;
import com.syrorio.shelp.tech.TechThreadPool;
import com.syrorio.shelp.tech.access.HierarchyPanelListener;
import com.syrorio.shelp.tech.alerts.AlertPanelListener;
import com.syrorio.shelp.tech.alerts.ResourceContainerGroup;
import com.syrorio.shelp.tech.alerts.alerts.contents.table.AlertTableGroupList;
import com.syrorio.shelp.tech.alerts.alerts.model.AlertTreeModel;
import com.syrorio.shelp.tech.alerts.alerts.utils.AlertSelection;
import com.syrorio.shelp.tech.alerts.alerts.utils.LocatedAlertSelection;
import com.syrorio.shelp.tech.gstarted.TrialUtils;
import com.syrorio.shelp.tech.hierarchy.ui.AbstractContentsPanel;
import com.syrorio.shelp.tech.hierarchy.ui.AbstractGroupsList;
import com.syrorio.shelp.tech.hierarchy.utils.TreeSelection;
import utils.site.transact.TrialUtil;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.SwingUtilities;

import utils.swing.SwingUtil;

public class AlertContentsPanel extends AbstractContentsPanel<ResourceContainerGroup, ResourceContainer> {
    
    /**
     * Kept as the alert-specific listener type so the click handler can call alertCreated and
     * ensureElementSelected without casting.
     */
    private final AlertPanelListener alertPanelListener;
    /**
     * Null until setTechClient is called, and the click handler dereferences it.
     */
    private TechClient client;
    private JButton newAlertButton;

    public AlertContentsPanel(AlertTreeModel treeModel, AlertPanelListener panelListener) {
	super(treeModel, panelListener);
	this.alertPanelListener = panelListener;
    }
    @Override
    protected JComponent[] getCustomButtons() {
	// Builds the button fresh on each call and stores it, so updateUIWithPermissions acts on the
	// most recently returned instance.
	this.newAlertButton = new JButton(Language.get("NEW_ALERT"));
	this.newAlertButton.addActionListener(new ActionListener() {
	    @Override
	    public void actionPerformed(ActionEvent e) {
		// The creation path is blocked only when the client disallows alerts and
		// amTriallingBizOrEnt is also false.
		if (!client.allowsAlerts() && !TrialUtil.amTriallingBizOrEnt()) {
		    TrialUtils.alertsDisallowedPopup(SwingUtil.getRootPaneContainer(getRootComponent()), getRootComponent(), client);
		}
		else {
		    // Model work runs off the Swing thread, and every component update is sent back
		    // through invokeLater.
		    TechThreadPool.TECH_CLIENT_TRANSACTIONS.runImmediately(() -> {
			    final LocatedAlert alert = new LocatedAlert(new BasicAlert());
			    final AllMachinesAloc alertLoc = new AllMachinesAloc();
			    // A new alert starts out located on all machines, with null passed as the second
			    // location argument.
			    alert.setLocation(alertLoc, null);
			    final MachineName name = new MachineName(Language.get("ALERT_NEW_NAME"));
			    alert.setName(name);
			    // The default target is the available-machines group. When groups are selected,
			    // only the first one is used, and its path becomes the group of the new alert's
			    // name.
			    ResourceContainerGroup alertGroup = (ResourceContainerGroup) treeModel.getAvailableMachinesGroup();
		
			    if (selectedGroups != null) {
				alertGroup = ((ResourceContainerGroup[]) selectedGroups)[0];
				String[] path = treeModel.getGroupPath(alertGroup);
				name.setGroup(path);
			    }
		
			    // This effectively-final copy lets the Swing-thread lambda capture the group
			    // chosen above.
			    final ResourceContainerGroup finalAlertGroup = alertGroup;
		
			    // The alert is added to the model before the selection is built, so the element
			    // already exists when the listener is asked to select it.
			    treeModel.addElements(new LocatedAlert[] { alert });
			    // The listener calls happen in a set order: the selection is set, the element is
			    // scrolled into view, and then the creation notice is sent.
			    SwingUtilities.invokeLater(() -> {
				    AlertSelection selection = new LocatedAlertSelection();
				    selection.addMachines(finalAlertGroup, new ResourceContainer[] { alert });
				    alertPanelListener.setSelectedElements(this, selection, true);
				    alertPanelListener.ensureElementSelected(finalAlertGroup, alert);
				    alertPanelListener.alertCreated(alert);
				});
			});
		  }
	    }
	});
	return new JComponent[] { newAlertButton };
    }
    @SuppressWarnings("unchecked")
    @Override
    protected TreeSelection<ResourceContainerGroup, ResourceContainer> createEmptySelection() {
	// Returns the shared EMPTY constant instead of allocating a new selection.
	return LocatedAlertSelection.EMPTY;
    }
    
    @Override
    protected boolean offerSFSearch() {
	// Alert contents offer no search field.
	return false;
    }
    
    @Override
    public AbstractGroupsList<ResourceContainerGroup, ResourceContainer>[] initGroupLists(
	    HierarchyPanelListener<ResourceContainerGroup, ResourceContainer> panelListener) {
	// Creates a single group list, which is the instance that setTechClient later casts
	// mainContentsPanels[0] to.
	return new AbstractGroupsList[] { new AlertTableGroupList((AlertPanelListener) panelListener) };
    }
    
    @Override
    public ResourceContainerGroup[] initGroupArray(ResourceContainerGroup group) {
	// Wraps the single group in a one-element array of the concrete group type.
	return new ResourceContainerGroup[] { group };
    }
    public void setTechClient(TechClient client) {
	this.client = client;
	((AlertTableGroupList) this.mainContentsPanels[0]).setAlertLiveInfoProvider(client);
    }
    /**
     * Modify the UI components based on the current users access.
     * @param permissions 
     */
    public void updateUIWithPermissions(TechGroupPermissions permissions) {
	// Shows the new-alert button only when canManageMonitoringAlerts is true, and repaints it so
	// the change takes effect at once.
	this.newAlertButton.setVisible(permissions.canManageMonitoringAlerts());
	this.newAlertButton.repaint();
    }
}
