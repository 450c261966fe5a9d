/*
 * Shows machine groups as a vertical list of per-group table panels under one shared column
 * header, with one TableGroupPanel built for each group from the two view mode fields as they
 * stand at that moment. addHeading picks the header type and installs it on the scroll pane; each
 * header click updates the header's sort marker and pushes the same column and direction to every
 * table panel. Selection changes go to the hierarchy listener, machines that become visible are
 * added to the tech client's subscribe list, and painted lists are registered with
 * ContinualViewableUpdates. Mode setters affect only panels and headings created after the call.
 */
package com.syrorio.shelp.tech.access.contents.table;

import com.syrorio.shelp.common.Language;
import com.syrorio.shelp.images.TechnicianIcons;
import com.syrorio.shelp.proxy.types.Machine;
import com.syrorio.shelp.tech.access.AccessPanelListener;
import com.syrorio.shelp.tech.access.HierarchyPanelListener;
import com.syrorio.shelp.tech.access.contents.ContinualViewableUpdates;
import com.syrorio.shelp.tech.access.contents.table.remotework.RemoteWorkColumns;
import com.syrorio.shelp.tech.access.contents.table.remotework.RemoteWorkHeader;
import com.syrorio.shelp.tech.access.contents.table.sessions.technicians.SessionTableColumns;
import com.syrorio.shelp.tech.access.contents.table.sessions.technicians.SessionsTableHeader;
import com.syrorio.shelp.tech.access.model.machine.MachineGroup;
import com.syrorio.shelp.tech.access.model.machine.MachineTreeModel;
import com.syrorio.shelp.tech.access.utils.MachineSelection;
import com.syrorio.shelp.tech.hierarchy.model.AbstractTreeModel;
import com.syrorio.shelp.tech.hierarchy.ui.AbstractGroupPanel;
import com.syrorio.shelp.tech.hierarchy.ui.AbstractGroupsList;
import com.syrorio.shelp.tech.hierarchy.utils.TreeSelection;

import java.awt.Color;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.util.List;

import javax.swing.Icon;
import javax.swing.UIManager;

import utils.swing.images.ImageLoader;

public class TableGroupList extends AbstractGroupsList<MachineGroup, Machine> {

    /**
     * Chooses machine columns or remote-work columns, but only when sessionsViewMode is null.
     */
    public enum TableGroupViewMode {
        MODE_MACHINES,
        MODE_REMOTE_WORK
    }

    /**
     * Any non-null value here selects sessions tables and the sessions header and overrides
     * viewMode.
     */
    public enum SessionsViewMode {
        MODE_TECHNICIAN_SESSIONS,
        MODE_REMOTE_WORK_SESSIONS,
        MODE_BOTH_SESSIONS
    }

    private TableGroupViewMode viewMode = TableGroupViewMode.MODE_MACHINES;
    /**
     * Because this default is non-null, sessions tables are shown unless setSessionsViewMode(null)
     * is called first.
     */
    private SessionsViewMode sessionsViewMode = SessionsViewMode.MODE_TECHNICIAN_SESSIONS;

    public TableGroupList(AccessPanelListener accessPanelListener) {
        super(accessPanelListener);
    }

    /**
     * Null switches later panels and headings to machine or remote-work tables according to
     * viewMode; existing panels keep the table they were built with.
     */
    public void setSessionsViewMode(SessionsViewMode sessionsViewMode) {
        this.sessionsViewMode = sessionsViewMode;
    }

    public SessionsViewMode getSessionsViewMode() {
        return sessionsViewMode;
    }

    /**
     * Has no effect while sessionsViewMode is non-null, since both createGroupPanel and addHeading
     * check that field first.
     */
    public void setMode(TableGroupViewMode mode) {
        this.viewMode = mode;
    }

    @Override
    protected void notifySelectionChange(TreeSelection<MachineGroup, Machine> selection) {
        hierarchyPanelListener.setSelectedElements(this, selection, true);
    }

    @Override
    protected AbstractGroupPanel<MachineGroup, Machine> createGroupPanel(AbstractTreeModel<MachineGroup, Machine> model, MachineGroup group, HierarchyPanelListener hierarchyPanelListener, boolean isFirstAdded, AbstractGroupsList<MachineGroup, Machine> groupsList, boolean showElementIcons) {
        // The casts require the model to be a MachineTreeModel and the listener an
        // AccessPanelListener, otherwise a ClassCastException is thrown; both current modes are
        // passed so the panel chooses its table type.
        return new TableGroupPanel((MachineTreeModel) model, group, (AccessPanelListener) hierarchyPanelListener, isFirstAdded, groupsList, showElementIcons, viewMode, sessionsViewMode);
    }

    @Override
    protected Color getBackground() {
        return UIManager.getColor("Table.background");
    }

    @Override
    protected void addHeading() {
        // The sessions header wins over the viewMode choice, matching the table type
        // TableGroupPanel picks for the same field.
        if(sessionsViewMode != null) {
            SessionsTableHeader machineTableHeader = new SessionsTableHeader();
            rootScrollPane.setColumnHeaderView(machineTableHeader);
            machineTableHeader.addMouseListener(new MouseAdapter() {

                // Sort state lives in this listener, so each installed header keeps its own;
                // lastColumn starts at 0, so a first click on column 0 already flips to
                // descending.
                int lastColumn;
                boolean ascending = true;

                @Override
                public void mouseReleased(MouseEvent e) {
                    // Maps the click's x position and the header width to a column index; clicking
                    // the same column again toggles direction, another column resets to ascending,
                    // e.g. clicks on 1, 1, 2 give ascending, descending, ascending.
                    int column = SessionTableColumns.getColumnAtX(e.getX(), machineTableHeader.getWidth());
                    if (column == lastColumn) {
                        ascending = !ascending;
                    } else {
                        ascending = true;
                    }
                    lastColumn = column;
                    machineTableHeader.setSortingSelection(column, ascending);
                    // Every group panel is sorted with the same column and direction so all groups
                    // stay in one consistent order; panels of other types are skipped.
                    for (AbstractGroupPanel<MachineGroup, Machine> groupPanel : groupPanelList) {
                        if (groupPanel instanceof  TableGroupPanel) {
                            ((TableGroupPanel) groupPanel).sortByColumn(column, ascending);
                        }
                    }
                }
            });
        } else {
            // Any non-null viewMode other than MODE_MACHINES falls through to the remote-work
            // header.
            if (viewMode == TableGroupViewMode.MODE_MACHINES) {
                MachineTableHeader machineTableHeader = new MachineTableHeader();
                rootScrollPane.setColumnHeaderView(machineTableHeader);
                machineTableHeader.addMouseListener(new MouseAdapter() {

                    int lastColumn;
                    boolean ascending = true;

                    @Override
                    public void mouseReleased(MouseEvent e) {
                        // Same toggle logic as the sessions header, but the column index comes
                        // from the machine column layout.
                        int column = MachineTableColumns.getColumnAtX(e.getX(), machineTableHeader.getWidth());
                        if (column == lastColumn) {
                            ascending = !ascending;
                        } else {
                            ascending = true;
                        }
                        lastColumn = column;
                        machineTableHeader.setSortingSelection(column, ascending);
                        for (AbstractGroupPanel<MachineGroup, Machine> groupPanel : groupPanelList) {
                            if (groupPanel instanceof  TableGroupPanel) {
                                ((TableGroupPanel) groupPanel).sortByColumn(column, ascending);
                            }
                        }
                    }
                });
            } else {
                RemoteWorkHeader remoteWorkHeader = new RemoteWorkHeader();
                rootScrollPane.setColumnHeaderView(remoteWorkHeader);
                remoteWorkHeader.addMouseListener(new MouseAdapter() {

                    int lastColumn;
                    boolean ascending = true;

                    @Override
                    public void mouseReleased(MouseEvent e) {
                        // Column positions here come from the remote-work column layout, so they
                        // need not match the machine header's indices.
                        int column = RemoteWorkColumns.getColumnAtX(e.getX(), remoteWorkHeader.getWidth());
                        if (column == lastColumn) {
                            ascending = !ascending;
                        } else {
                            ascending = true;
                        }
                        lastColumn = column;
                        remoteWorkHeader.setSortingSelection(column, ascending);
                        for (AbstractGroupPanel<MachineGroup, Machine> groupPanel : groupPanelList) {
                            if (groupPanel instanceof TableGroupPanel) {
                                ((TableGroupPanel) groupPanel).sortByColumn(column, ascending);
                            }
                        }
                    }
                });
            }
        }
    }

    @Override
    protected TreeSelection<MachineGroup, Machine> initTreeSelection() {
        // Selections in this list are tracked as MachineSelection.
        return new MachineSelection();
    }

    @Override
    protected void elementsAreShowing(List<Machine> elementList) {
        // Machines reported as showing are handed to the tech client to subscribe to.
        hierarchyPanelListener.getTechClient().addMachinesToSubscribeList(elementList);
    }

    @Override
    protected void elementsHaveBeenPainted(AbstractTreeModel<MachineGroup, Machine> model, AbstractGroupsList<MachineGroup, Machine> abstractGroupsList) {
        // Registers the listener and this list with the shared ContinualViewableUpdates instance
        // once painting is done.
        ContinualViewableUpdates.INSTANCE.register((AccessPanelListener) hierarchyPanelListener, abstractGroupsList);
    }

    @Override
    protected void addToGroupPanel(AbstractGroupPanel<MachineGroup, Machine> groupPanel, MachineGroup parentGroup, Machine[] inserted, Machine[] removed, Machine[] updated, Machine.MachineChanges updateResults) {
        // Machine changes are forwarded to the group panel, which ignores events for other groups.
        groupPanel.machinesChanged(parentGroup, inserted, removed, updated, updateResults);
    }

    @Override
    protected Icon getNoContentIcon() {
        return ImageLoader.getImageIconDisabled(TechnicianIcons.ACCESS_COMPUTER_SCREEN);
    }

    @Override
    protected String getNoContentText() {
        return Language.get("ACCESS_PANEL_NO_MACHINES");
    }

    @Override
    protected String getNoContentSubText() {
        return Language.get("ACCESS_P_DESC");
    }

    /**
     * Left empty, so group changes reported to this list cause no update here.
     */
    @Override
    public void groupsChanged(MachineGroup parentGroup, MachineGroup[] insertedChildren, int[] insertedIndices) {

    }
}
