/*
 * Table form of the machine groups list. It builds one TableGroupPanel per machine group, puts a
 * MachineTableHeader in the scroll pane's column header, and reports selection changes to the
 * AccessPanelListener. Machines reported as showing are added to the tech client's subscribe list,
 * and once elements have been painted the list registers itself with ContinualViewableUpdates.
 * Machine updates go to the group panel's machinesChanged, while group-structure changes are
 * ignored.
 */
package com.syrorio.shelp.tech.access.contents.table;

import com.syrorio.shelp.common.Language;
import com.syrorio.shelp.proxy.types.Machine;
import com.syrorio.shelp.tech.access.AccessPanelListener;
import com.syrorio.shelp.tech.access.HierarchyPanelListener;
import com.syrorio.shelp.tech.access.contents.ContinualViewableUpdates;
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

public class TableGroupList extends AbstractGroupsList<MachineGroup, Machine> {

	/**
	 * What a table lists for each machine: the machine columns or the remote work columns.
	 */
	public enum TableGroupViewMode {
		MODE_MACHINES,
		MODE_REMOTE_WORK
	}

	/**
	 * Which sessions a sessions table lists: the technicians', the remote work app's, or both.
	 */
	public enum SessionsViewMode {
		MODE_TECHNICIAN_SESSIONS,
		MODE_REMOTE_WORK_SESSIONS,
		MODE_BOTH_SESSIONS
	}

	/**
	 * Created once in the constructor and installed as the column header by addHeading.
	 */
	private MachineTableHeader headerPanel;

	public TableGroupList(AccessPanelListener hierarchyPanelListener) {
		super(hierarchyPanelListener);
		this.headerPanel = new MachineTableHeader();
	}

	/**
	 * The cast relies on the listener given to the constructor being an AccessPanelListener.
	 */
	@Override
	protected void notifySelectionChange(TreeSelection<MachineGroup, Machine> selection) {
		((AccessPanelListener) this.hierarchyPanelListener).setSelectedElements(this, selection, true);
	}

	@Override
	protected AbstractGroupPanel<MachineGroup, Machine> createGroupPanel(
			AbstractTreeModel<MachineGroup, Machine> groupInterface, MachineGroup group, 
			HierarchyPanelListener hierarchyPanelListener, boolean isFirstGroupAdded, AbstractGroupsList<MachineGroup, Machine> groupsList,
			boolean showMachineIcons) {
		// The group model must be a MachineTreeModel. The showMachineIcons flag is passed on to
		// the panel, which hands it to its MachineTable.
		TableGroupPanel tableGroupPanel = new TableGroupPanel((MachineTreeModel)groupInterface, group, 
				(AccessPanelListener) hierarchyPanelListener, isFirstGroupAdded, groupsList,showMachineIcons);
		return tableGroupPanel;
	}

	@Override
	protected Color getBackground() {
		return UIManager.getColor("Table.background");
	}

	@Override
	protected void addHeading() {
		this.rootScrollPane.setColumnHeaderView(this.headerPanel);
	}

	@Override
	protected TreeSelection<MachineGroup, Machine> initTreeSelection() {
		return new MachineSelection();
	}
	
	@Override
	public void groupsChanged(MachineGroup parentGroup, MachineGroup[] insertedChildren, int[] insertedIndices) {
		// Does nothing, table does not have trees.
	}

	@Override
	protected void elementsAreShowing(List<Machine> elements) {
		// Machines that become visible are added to the tech client's subscribe list.
		hierarchyPanelListener.getTechClient().addMachinesToSubscribeList(elements);
	}

	@Override
	protected void elementsHaveBeenPainted(RunOnSilentThreadLock paintedLock,
			AbstractTreeModel<MachineGroup, Machine> groupInterface, AbstractGroupsList<MachineGroup, Machine> abstractGroupsList) {
		// Registers this list and its listener with the shared ContinualViewableUpdates instance
		// after a paint.
		ContinualViewableUpdates.INSTANCE.register((AccessPanelListener) hierarchyPanelListener, abstractGroupsList);
	}
	
	@Override
	protected void addToGroupPanel(AbstractGroupPanel<MachineGroup, Machine> groupPanel, MachineGroup parent, Machine[] inserted, Machine[] removed, 
			Machine[] updated, Machine.MachineChanges updateResults) {
		// Each change set goes to the group panel, which checks itself whether the parent group is
		// its own.
		groupPanel.machinesChanged(parent, inserted, removed, updated, updateResults);
	}
	
	@Override
	protected Icon getNoContentIcon() {
		// Large disabled screen icon shown when there are no machines.
		return ImageLoader.getImageIconDisabled("images/svg/technology/screen.svg,128");
	}
	
	@Override
	protected String getNoContentText() {
		return Language.get("ACCESS_PANEL_NO_MACHINES");
	}
	
	@Override
	protected String getNoContentSubText() {
		// Null means no second line under the no-content text.
		return null;
	}
}
