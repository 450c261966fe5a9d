/*
 * Configures the generic grouped-list view for server-event alerts, built on AbstractGroupsList.
 * It supplies ServerEventsGroupPanel instances as group panels, a ServerEventAlertSelection as the
 * selection holder, a table header as the column heading, the table background colour, and the
 * icon and texts shown when there is no content. Selection changes are passed to the
 * AlertPanelListener. Element insertions, removals and updates are forwarded to the group panel's
 * machinesChanged. The hooks for visible elements, finished painting and group changes are empty,
 * so those notifications cause no action in this list.
 */
package com.syrorio.shelp.tech.alerts.events.server.contents;

import com.syrorio.shelp.common.Language;
import com.syrorio.shelp.proxy.types.Machine;
import com.syrorio.shelp.proxy.types.ResourceContainer;
import com.syrorio.shelp.tech.access.HierarchyPanelListener;
import com.syrorio.shelp.tech.alerts.AlertPanelListener;
import com.syrorio.shelp.tech.alerts.ResourceContainerGroup;
import com.syrorio.shelp.tech.alerts.alerts.utils.ServerEventAlertSelection;
import com.syrorio.shelp.tech.alerts.events.server.model.ServerEventsTreeModel;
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

public class ServerEventsTableGroupList
                extends AbstractGroupsList<ResourceContainerGroup, ResourceContainer>
{
    /**
     * A single header instance is created with the list and placed above the scroll pane by
     * addHeading.
     */
    private ServerEventsTableHeader header = new ServerEventsTableHeader();

    public ServerEventsTableGroupList( AlertPanelListener alertPanelListener )
    {

        // The cast in notifySelectionChange expects hierarchyPanelListener to hold an
        // AlertPanelListener, which is the only listener type this constructor accepts.
        super( alertPanelListener );
    }

    @Override protected void notifySelectionChange( TreeSelection<ResourceContainerGroup, ResourceContainer> selection )
    {
        ( (AlertPanelListener) hierarchyPanelListener ).setSelectedElements( this, selection, true );
    }

    @Override protected AbstractGroupPanel<ResourceContainerGroup, ResourceContainer> createGroupPanel(
                    AbstractTreeModel<ResourceContainerGroup, ResourceContainer> groupInterface, ResourceContainerGroup group,
                    HierarchyPanelListener accessPanelListener, boolean isFirstAdded,
                    AbstractGroupsList<ResourceContainerGroup, ResourceContainer> groupsList, boolean showMachineIcons )
    {
        // Both casts expect the server-event model and an alert listener; any other model or
        // listener type here throws a ClassCastException.
        return new ServerEventsGroupPanel( (ServerEventsTreeModel) groupInterface, group,
                        (AlertPanelListener) accessPanelListener, isFirstAdded,
                        groupsList, showMachineIcons );
    }

    @Override protected Color getBackground()
    {
        // Uses the look-and-feel table colour so the list area matches the colour of the table
        // rows it contains.
        return UIManager.getColor( "Table.background" );
    }

    @Override protected void addHeading()
    {
        rootScrollPane.setColumnHeaderView( header );
    }

    @Override protected TreeSelection<ResourceContainerGroup, ResourceContainer> initTreeSelection()
    {
        return new ServerEventAlertSelection();
    }

    @Override protected void elementsAreShowing( List<ResourceContainer> elements )
    {
    }

    @Override protected void elementsHaveBeenPainted( RunOnSilentThreadLock paintedLock,
                                            AbstractTreeModel<ResourceContainerGroup, ResourceContainer> groupInterface,
                                            AbstractGroupsList<ResourceContainerGroup, ResourceContainer> abstractGroupsList )
    {
    }

    @Override protected void addToGroupPanel(
                    AbstractGroupPanel<ResourceContainerGroup, ResourceContainer> groupPanel, ResourceContainerGroup parent,
                    ResourceContainer[] inserted, ResourceContainer[] removed, ResourceContainer[] updated,
                    Machine.MachineChanges updateResults )
    {
        // Element-level changes are delegated unchanged to the panel of the affected group. That
        // panel then updates its own rows.
        groupPanel.machinesChanged( parent, inserted, removed, updated, updateResults );
    }

    @Override protected Icon getNoContentIcon()
    {
        // Uses the disabled rendering of the icon for the empty state.
        return ImageLoader.getImageIconDisabled( "images/svg/alert-flags/yellow.svg,128" );
    }

    @Override protected String getNoContentText()
    {
        return Language.get( "ALERT_PANEL_NO_EVENT_ALERTS" );
    }

    @Override protected String getNoContentSubText()
    {
        return Language.get( "ALERT_PANEL_NO_EVENT_ALERTS_DESC" );
    }

    /**
     * Group-level changes cause no action here; only element changes reach the panels, through
     * addToGroupPanel.
     */
    @Override
    public void groupsChanged( final ResourceContainerGroup parentGroup,
                               final ResourceContainerGroup[] insertedChildren, final int[] insertedIndices )
    {

    }
}
