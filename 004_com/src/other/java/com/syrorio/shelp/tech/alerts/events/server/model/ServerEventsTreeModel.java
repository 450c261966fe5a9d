/*
 * Keeps the tree of server event alert groups, built on the generic AbstractTreeModel, with an
 * iconned root group, plain EventAlertGroup subgroups and ServerEvent elements. When filter
 * processors are set up, two blank-row groups are placed at the root. A saved-searches heading
 * goes in after the second blank row the first time a group is moved to the final position. Saved
 * filter processors are rebuilt from XML as TextAlertFilter instances. The TechClient is stored
 * only so callers can fetch it back.
 */
package com.syrorio.shelp.tech.alerts.events.server.model;

import com.syrorio.shelp.common.Language;
import com.syrorio.shelp.proxy.techclient.TechClient;
import com.syrorio.shelp.proxy.types.ResourceContainer;
import com.syrorio.shelp.proxy.types.ServerEvent;
import com.syrorio.shelp.tech.alerts.ResourceContainerGroup;
import com.syrorio.shelp.tech.alerts.alerts.model.filters.TextAlertFilter;
import com.syrorio.shelp.tech.alerts.alerts.model.subgroups.AlertBlankRowGroup;
import com.syrorio.shelp.tech.alerts.alerts.model.subgroups.AlertHeadingGroup;
import com.syrorio.shelp.tech.hierarchy.model.AbstractTreeModel;

import org.w3c.dom.Element;

import utils.swing.images.ImageLoader;

@SuppressWarnings("unchecked")
public class ServerEventsTreeModel extends AbstractTreeModel<ResourceContainerGroup, ResourceContainer> {

	
	protected TechClient				client;
	
	
	private AlertBlankRowGroup 			blankRowGroup1;
	private AlertBlankRowGroup 			blankRowGroup2;
	private AlertHeadingGroup		savedSearchHeading;
	

	
	public ServerEventsTreeModel() {
		this.initSaveHeading();
	}

	public void setTechClient(TechClient client) {
		this.client = client;		
	}

	@Override
	protected void addFilterProcessors() {
		blankRowGroup1 = AlertBlankRowGroup.newBlankRowGroup();
		blankRowGroup2 = AlertBlankRowGroup.newBlankRowGroup();
		
		// A null parent puts both blank rows at the root, and blankRowGroup2 is the anchor that
		// insertSpecialRootGroup later places the heading after.
		treeModel.addChild(null, this.blankRowGroup1);
		treeModel.addChild(null, this.blankRowGroup2);
		
		// This replaces any heading made by the constructor, and only the instance held here is
		// recognised by the identity test in insertSpecialRootGroup.
		this.savedSearchHeading = AlertHeadingGroup.newHeadingGroup(Language.get("SAVED_SEARCHES"));
	}
	
	
	public TechClient getTechClient() {
		return this.client;
	}
	
	
	@Override
	protected void insertSpecialRootGroup(ResourceContainerGroup group) {
		// Repeated calls from moveGroupToFinalChild return here once the heading is already at the
		// root, so it is inserted at most once.
		if (containsRootGroup(group)) {
			return;
		}
		
		// The check is by reference, so any other group passed in is silently ignored.
		if (group == this.savedSearchHeading) {
			treeModel.insertChildAfter(null, group, blankRowGroup2);
		}
		
	}
	

	@Override
	protected ResourceContainerGroup initRootGroup() {
		IconnedEventAlertGroup rootGroup = IconnedEventAlertGroup.newIconnedGroup(Language.get("SERVER_ALERTS"), ImageLoader.getImageIcon("images/svg/computing/database.svg,16"));
		
		return rootGroup;	
	}

	@Override
	public ResourceContainerGroup newGroup(String name) {
		return EventAlertGroup.newGroup(name);
	}

	@Override
	public ResourceContainerGroup[] initGroupArray(int size) {
		return new ResourceContainerGroup[size];
	}

	@Override
	public ServerEvent[] initElementArray(int size) {
		// Element arrays are typed as ServerEvent, the element kind this model holds.
		return new ServerEvent[size];
	}

	@Override
	public String getXMLRootTag() {
		return "ServerEventsModel";
	}
	
	
	private void initSaveHeading() {
		// The null guard keeps an existing heading instance rather than creating a second one.
		if (this.savedSearchHeading == null) {
			this.savedSearchHeading = AlertHeadingGroup.newHeadingGroup(Language.get("SAVED_SEARCHES"));	
		}
		 	
	}

	@Override
	public void moveGroupToFinalChild(ResourceContainerGroup groupToSave) {
		// The heading is placed first so that it sits after the blank rows before the saved group
		// is moved to the end.
		this.insertSpecialRootGroup(this.savedSearchHeading);
		super.moveGroupToFinalChild(groupToSave);
	}
	
	
	@Override
	protected void startBatchAddMachines() {
		super.startBatchAddMachines();
	}
	
	@Override
	protected void endBatchAddMachines() {
		super.endBatchAddMachines();
	}
	
	@Override
	protected void loadFilterProcessor(Element filterProcessor) {
			// The filter starts with null arguments and takes all of its state from the XML
			// element; it is then registered under its own root.
			TextAlertFilter filter = new TextAlertFilter(null, null);
			
			filter.fromXML(this, filterProcessor);
			this.addFilterProcessor(filter, filter.getRoot(), false);
		
		
	}
}
