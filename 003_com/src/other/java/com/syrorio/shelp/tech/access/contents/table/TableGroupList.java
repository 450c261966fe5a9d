/*
 * Lists machine groups as tables in the access panel, building on the generic AbstractGroupsList.
 * It creates a TableGroupPanel for each group and installs either the machine or the sessions
 * column header. Selection changes are forwarded to the AccessPanelListener. When rows become
 * visible, their machines are added to the tech client's subscription list. After painting, the
 * list registers for continual view updates. The sessions flag is read when panels and the heading
 * are created, so it must be set before those are built.
 */
package com.syrorio.shelp.tech.access.contents.table;

import com.syrorio.shelp.common.Language;
import com.syrorio.shelp.proxy.types.Machine;
import com.syrorio.shelp.tech.access.AccessPanelListener;
import com.syrorio.shelp.tech.access.HierarchyPanelListener;
import com.syrorio.shelp.tech.access.contents.ContinualViewableUpdates;
import com.syrorio.shelp.tech.access.contents.table.sessions.SessionsTableHeader;
import com.syrorio.shelp.tech.access.model.machine.MachineGroup;
import com.syrorio.shelp.tech.access.model.machine.MachineTreeModel;
import com.syrorio.shelp.tech.access.utils.MachineSelection;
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

public class TableGroupList extends AbstractGroupsList<MachineGroup, Machine>
{

    // whether we are displaying the sessions table.
    private boolean showSessionsTable = false;

    public TableGroupList( AccessPanelListener accessPanelListener )
    {
        super( accessPanelListener );
    }

    // Set the display of sessions table - true if display session, false otherwise.
    public void setShowSessions(boolean showSessions){
        showSessionsTable = showSessions;
    }

    /**
     * The hierarchy listener is cast to AccessPanelListener. The selection is passed on with this
     * list as its source.
     */
    @Override
    protected void notifySelectionChange( TreeSelection<MachineGroup, Machine> selection )
    {
        ((AccessPanelListener)hierarchyPanelListener).setSelectedElements( this, selection, true );
    }

    @Override
    protected AbstractGroupPanel< MachineGroup, Machine > createGroupPanel( AbstractTreeModel< MachineGroup, Machine > groupInterface,
            MachineGroup group, HierarchyPanelListener accessPanelListener, boolean isFirstAdded, AbstractGroupsList< MachineGroup, Machine > groupsList, boolean showMachineIcons )
    {
        // The current sessions flag is handed to every new panel, so panels created before a
        // change keep the old mode.
        return new TableGroupPanel((MachineTreeModel)groupInterface, group, (AccessPanelListener)accessPanelListener, isFirstAdded, groupsList, showMachineIcons, showSessionsTable );
    }

    @Override
    protected Color getBackground()
    {
        return UIManager.getColor( "Table.background" );
    }

    /**
     * The header becomes the scroll pane's column header view. It therefore stays fixed while the
     * group panels scroll beneath it.
     */
    @Override
    protected void addHeading()
    {
        if(showSessionsTable) {
            SessionsTableHeader machineTableHeader = new SessionsTableHeader();
            rootScrollPane.setColumnHeaderView( machineTableHeader );
        } else {
            MachineTableHeader machineTableHeader = new MachineTableHeader();
            rootScrollPane.setColumnHeaderView( machineTableHeader );
        }
    }

    @Override
    protected TreeSelection< MachineGroup, Machine > initTreeSelection(){
        return new MachineSelection();
    }

    @Override
    protected void elementsAreShowing( List< Machine > elements )
    {
        // Machines reported as showing are added to the tech client's subscription list.
        hierarchyPanelListener.getTechClient().addMachinesToSubscribeList( elements );
    }

    @Override
    protected void elementsHaveBeenPainted( RunOnSilentThreadLock paintedLock, AbstractTreeModel< MachineGroup, Machine > groupInterface, AbstractGroupsList< MachineGroup, Machine > abstractGroupsList )
    {
        // After each paint, this list registers with the shared ContinualViewableUpdates instance.
        // The paint lock and tree model arguments are not used.
        ContinualViewableUpdates.INSTANCE.register( (AccessPanelListener)hierarchyPanelListener, abstractGroupsList );
    }

    @Override
    protected void addToGroupPanel( AbstractGroupPanel< MachineGroup, Machine > groupPanel, MachineGroup parent, Machine[] inserted, Machine[] removed, Machine[] updated,
            Machine.MachineChanges updateResults )
    {
        // Insertions, removals and updates for a group are passed straight to that group's panel
        // in one call.
        groupPanel.machinesChanged( parent, inserted, removed, updated, updateResults);
    }

    /**
     * Changes to child groups need no handling here, so this does nothing.
     */
    @Override
    public void groupsChanged( MachineGroup parentGroup, MachineGroup[] insertedChildren, int[] insertedIndices )
    {
    }

    
    @Override
    protected Icon getNoContentIcon()
    {
        return ImageLoader.getImageIconDisabled( "images/svg/technology/screen.svg,128" );
    }

    @Override
    protected String getNoContentText()
    {
        return Language.get( "ACCESS_PANEL_NO_MACHINES" );
    }

    @Override
    protected String getNoContentSubText()
    {
        // Returning null means the empty view shows only the icon and the main text.
        return null;
    }
}
