/*
 * Shows alert groups as a table-styled list inside the generic group-list framework by filling its
 * hooks with alert-specific pieces. The constructor builds one AlertTableHeader, and addHeading
 * later installs it as the scroll pane's column header. Each group gets an AlertGroupPanel built
 * with the live-info provider held at that moment. Selection changes go to the alert panel
 * listener, and content changes go straight to the group panel. An empty list shows a disabled
 * large flag icon with localized texts.
 */
package com.syrorio.shelp.tech.alerts.alerts.contents.table;

import com.syrorio.shelp.common.Language;
import com.syrorio.shelp.images.Icons;
import com.syrorio.shelp.proxy.types.Machine;
import com.syrorio.shelp.proxy.types.ResourceContainer;
import com.syrorio.shelp.tech.access.HierarchyPanelListener;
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

public class AlertTableGroupList extends AbstractGroupsList<ResourceContainerGroup,ResourceContainer>{
	
	/**
	 * One header instance serves the whole list; its resizing and painting also set the shared
	 * column layout in AlertTableColumns that every row renderer reads.
	 */
	private AlertTableHeader header;
	/**
	 * Stays null until setAlertLiveInfoProvider is called; it is passed to each group panel as
	 * that panel is created.
	 */
	AlertLiveInfoProvider client;
	
	public AlertTableGroupList(AlertPanelListener alertPanelListener) {
		super(alertPanelListener);
		header=new AlertTableHeader();
	}
	
	/**
	 * createGroupPanel reads the field only when it builds a panel, so call this before groups are
	 * added if their rows are to get the provider.
	 */
	public void setAlertLiveInfoProvider(AlertLiveInfoProvider client){
		this.client=client;
	}
	
	/**
	 * The cast matches the constructor, which only takes an AlertPanelListener.
	 */
	@Override
	protected void notifySelectionChange(TreeSelection<ResourceContainerGroup, ResourceContainer> selection) {
		((AlertPanelListener)hierarchyPanelListener).setSelectedElements(this,selection,true);
	}
	
	/**
	 * Both casts assume alert-specific types: a model that is not an AlertTreeModel, or a listener
	 * that is not an AlertPanelListener, throws ClassCastException.
	 */
	@Override
	protected AbstractGroupPanel<ResourceContainerGroup, ResourceContainer> createGroupPanel(AbstractTreeModel<ResourceContainerGroup, ResourceContainer> groupInterface,
			ResourceContainerGroup group, HierarchyPanelListener accessPanelListener, boolean isFirstAdded,
			AbstractGroupsList<ResourceContainerGroup, ResourceContainer> groupsList, boolean showMachineIcons) {
		
		return new AlertGroupPanel((AlertTreeModel)groupInterface,group, (AlertPanelListener) accessPanelListener, isFirstAdded, groupsList, showMachineIcons, client);
	}

	/**
	 * Alert rows need no extra work when they become visible or after they are painted, so these
	 * hooks stay empty.
	 */
	@Override
	protected void elementsAreShowing(List<ResourceContainer> elements) {
		
	}

	@Override
	protected void elementsHaveBeenPainted(RunOnSilentThreadLock paintedLock,
			AbstractTreeModel<ResourceContainerGroup, ResourceContainer> groupInterface,
			AbstractGroupsList<ResourceContainerGroup, ResourceContainer> abstractGroupsList) {
		
	}

	@Override
	protected Color getBackground() {
		// Takes the look-and-feel table background so the list matches rows that the renderer
		// paints with table colors.
		return UIManager.getColor("Table.background");
	}

	@Override
	protected void addToGroupPanel(AbstractGroupPanel<ResourceContainerGroup, ResourceContainer> groupPanel,
			ResourceContainerGroup parent,ResourceContainer[] inserted, ResourceContainer[] removed,ResourceContainer[] updated,Machine.MachineChanges updateResults) {
		// Passes the inserted, removed and updated containers and the change results unchanged to
		// the panel of the affected group.
		groupPanel.machinesChanged(parent,inserted, removed,updated,updateResults);
	}
	
	@Override
	protected void addHeading() {
		// The header already exists from the constructor, so this only attaches it above the
		// scrolled content.
		rootScrollPane.setColumnHeaderView(header);
	}
	
	@Override
	protected TreeSelection<ResourceContainerGroup, ResourceContainer> initTreeSelection() {
		return new LocatedAlertSelection();
	}
	
	@Override
	protected Icon getNoContentIcon() {
		return ImageLoader.getImageIconDisabled(Icons.ALERT_LARGE_FLAG);
	}

	@Override
	protected String getNoContentText() {
		return Language.get("ALERT_PANEL_NO_ALERTS");
	}

	@Override
	protected String getNoContentSubText() {
		return Language.get("ALERT_PANEL_NO_ALERTS_DESC");
	}

	/**
	 * Child groups inserted under a group cause no change in this list.
	 */
	@Override
	public void groupsChanged(ResourceContainerGroup parentGroup,	ResourceContainerGroup[] insertedChildren, int[] insertedIndices) {
		
	}

}
