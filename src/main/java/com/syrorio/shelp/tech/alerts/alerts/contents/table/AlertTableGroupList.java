/*
 * Supplies the alert-specific parts of the scrollable groups list: one AlertGroupPanel per group,
 * a shared column header, the selection type, and the empty-state icon and texts. Selection
 * changes go to the hierarchy listener, and element changes are routed to each group panel's
 * machinesChanged. The live alert info provider is read only when a panel is created, so it must
 * be set before groups are added for their tables to receive it.
 */
package com.syrorio.shelp.tech.alerts.alerts.contents.table;

import com.syrorio.shelp.common.Language;
import com.syrorio.shelp.images.TechnicianIcons;
import com.syrorio.shelp.proxy.types.Machine;
import com.syrorio.shelp.proxy.types.ResourceContainer;
import com.syrorio.shelp.tech.access.HierarchyPanelListener;
import com.syrorio.shelp.tech.alerts.alerts.contents.table.AlertLiveInfoProvider;
import com.syrorio.shelp.tech.alerts.AlertPanelListener;
import com.syrorio.shelp.tech.alerts.ResourceContainerGroup;
import com.syrorio.shelp.tech.alerts.alerts.model.AlertTreeModel;
import com.syrorio.shelp.tech.alerts.alerts.utils.LocatedAlertSelection;
import com.syrorio.shelp.tech.hierarchy.model.AbstractTreeModel;
import com.syrorio.shelp.tech.hierarchy.ui.AbstractGroupPanel;
import com.syrorio.shelp.tech.hierarchy.ui.AbstractGroupsList;
import com.syrorio.shelp.tech.hierarchy.utils.TreeSelection;

import java.awt.Color;
import java.util.List;

import javax.swing.Icon;
import javax.swing.UIManager;

import utils.progtools.RunOnSilentThreadLock;
import utils.swing.images.ImageLoader;

public class AlertTableGroupList extends AbstractGroupsList<ResourceContainerGroup, ResourceContainer> {
    /**
     * One header instance serves the whole list; addHeading installs it as the scroll pane's
     * column header.
     */
    private AlertTableHeader header = new AlertTableHeader();
    /**
     * Read in createGroupPanel, so each panel gets whatever value this field holds when that panel
     * is built.
     */
    AlertLiveInfoProvider client;

    public AlertTableGroupList(AlertPanelListener alertPanelListener) {
        super(alertPanelListener);
    }

    public void setAlertLiveInfoProvider(AlertLiveInfoProvider client) {
        this.client = client;
    }

    protected void notifySelectionChange(TreeSelection<ResourceContainerGroup, ResourceContainer> selection) {
        // Passes the combined selection to the panel listener, with this list as the source and
        // the flag set to true.
        this.hierarchyPanelListener.setSelectedElements(this, selection, true);
    }
    protected AbstractGroupPanel<ResourceContainerGroup, ResourceContainer> createGroupPanel(AbstractTreeModel<ResourceContainerGroup, ResourceContainer> groupInterface, ResourceContainerGroup group, HierarchyPanelListener accessPanelListener, boolean isFirstAdded, AbstractGroupsList<ResourceContainerGroup, ResourceContainer> groupsList, boolean showMachineIcons) {
        // The casts require an AlertTreeModel and an AlertPanelListener. The provider held in
        // client is handed to the new panel.
        return new AlertGroupPanel((AlertTreeModel)groupInterface, group, (AlertPanelListener)accessPanelListener, isFirstAdded, groupsList, showMachineIcons, client);
    }


    protected Color getBackground() {
        // Uses the look and feel's table background, so space around the group panels matches the
        // tables.
        return UIManager.getColor("Table.background");
    }

    protected void addHeading() {
        rootScrollPane.setColumnHeaderView(header);
    }

    protected TreeSelection<ResourceContainerGroup, ResourceContainer> initTreeSelection() {
        // Selection across groups is tracked as a LocatedAlertSelection.
        return new LocatedAlertSelection();
    }

    protected void elementsAreShowing(List<ResourceContainer> elements) {

    }

    protected void elementsHaveBeenPainted(RunOnSilentThreadLock paintedLock, AbstractTreeModel<ResourceContainerGroup, ResourceContainer> groupInterface, AbstractGroupsList<ResourceContainerGroup, ResourceContainer> abstractGroupsList) {

    }

    protected void addToGroupPanel(AbstractGroupPanel<ResourceContainerGroup, ResourceContainer> groupPanel, ResourceContainerGroup parent, ResourceContainer[] inserted, ResourceContainer[] removed, ResourceContainer[] updated, Machine.MachineChanges updateResults) {
        // Delegates to the panel; AlertGroupPanel applies only the updated elements of its own
        // group.
        groupPanel.machinesChanged(parent, inserted, removed, updated, updateResults);
    }

    /**
     * Changes to groups need no handling in this list.
     */
    @Override
    public void groupsChanged(ResourceContainerGroup parentGroup, ResourceContainerGroup[] insertedChildren, int[] insertedIndices) {

    }

    @Override
    protected Icon getNoContentIcon() {
        // The empty-state view shows a disabled large flag icon with the localized no-alerts text
        // and description.
        return ImageLoader.getImageIconDisabled(TechnicianIcons.ALERT_LARGE_FLAG);
    }

    @Override
    protected String getNoContentText() {
        return Language.get("ALERT_PANEL_NO_ALERTS");
    }

    @Override
    protected String getNoContentSubText() {
        return Language.get("ALERT_PANEL_NO_ALERTS_DESC");
    }
}
