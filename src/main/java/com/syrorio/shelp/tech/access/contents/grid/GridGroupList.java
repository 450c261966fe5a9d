/*
 * Grid variant of the machine groups list: it creates grid group panels, uses a machine selection,
 * a dark background and the empty-state icon and text. It routes events outward: selection changes
 * go to the access listener, machines coming into view go to the tech client's subscribe list, and
 * each paint registers this list with ContinualViewableUpdates. Child-group insertions are
 * ignored.
 */
package com.syrorio.shelp.tech.access.contents.grid;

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

import utils.progtools.RunOnSilentThreadLock;
import utils.swing.customlaf.SHStyle;
import utils.swing.images.ImageLoader;

public class GridGroupList extends AbstractGroupsList<MachineGroup, Machine> {

	public GridGroupList( AccessPanelListener accessPanelListener) {
		super(accessPanelListener);
	}



	/**
	 * The cast relies on the stored listener being the AccessPanelListener passed to the
	 * constructor.
	 */
	@Override
	protected void notifySelectionChange(TreeSelection<MachineGroup, Machine> selection) {
		((AccessPanelListener)hierarchyPanelListener).setSelectedElements(this, selection, true);
	}



	@Override
	protected AbstractGroupPanel<MachineGroup, Machine> createGroupPanel(AbstractTreeModel<MachineGroup, Machine> groupInterface, MachineGroup group,
			HierarchyPanelListener techClient, boolean isFirstAdded, AbstractGroupsList<MachineGroup, Machine> groupsList, boolean showIconsForMachines) {
		// Model and listener are narrowed to their machine types; this list is passed as well as
		// groupsList.
		return new GridGroupPanel((MachineTreeModel)groupInterface, group, (AccessPanelListener)techClient, isFirstAdded, groupsList, this);
	}

	@Override
	protected Color getBackground() {
		return SHStyle.PANEL_BACKGROUND_DARK;
	}



	@Override
	protected TreeSelection<MachineGroup, Machine> initTreeSelection() {
		return new MachineSelection();
	}



	@Override
	protected void elementsAreShowing(List<Machine> elements) {
		// Machines entering view join the tech client's subscribe list; expensive thumbnails are
		// handled by the periodic worker instead.
		hierarchyPanelListener.getTechClient().addMachinesToSubscribeList(elements);
	}



	/**
	 * Each paint resets the worker's deadline to one second ahead, so a burst of repaints delays
	 * the thumbnail subscription until painting has paused for a second.
	 */
	@Override
	protected void elementsHaveBeenPainted(RunOnSilentThreadLock paintedLock, AbstractTreeModel<MachineGroup, Machine> groupInterface,
			AbstractGroupsList<MachineGroup, Machine> abstractGroupsList) {
		
		// Keep the thumbnails of the painted machines subscribed periodically
		ContinualViewableUpdates.INSTANCE.register((AccessPanelListener)hierarchyPanelListener, abstractGroupsList);
	}



	@Override
	protected void addToGroupPanel(AbstractGroupPanel<MachineGroup, Machine> groupPanel, MachineGroup parent, Machine[] inserted, 
			Machine[] removed, Machine[] updated, Machine.MachineChanges updateResults) {
		// Inserted, removed and updated machines are applied by the group panel itself.
		groupPanel.machinesChanged(parent, inserted, removed, updated, updateResults);
	}



	@Override
	protected Icon getNoContentIcon() {
		return ImageLoader.getImageIconDisabled("images/svg/technology/screen.svg,128");
	}


	@Override
	protected String getNoContentText() {
		return Language.get("ACCESS_PANEL_NO_MACHINES");
	}


	@Override
	protected String getNoContentSubText() {
		return null;
	}



	/**
	 * Group-structure changes cause no update in this list.
	 */
	@Override
	public void groupsChanged(MachineGroup parentGroup, MachineGroup[] insertedChildren, int[] insertedIndices) {
	}
}
