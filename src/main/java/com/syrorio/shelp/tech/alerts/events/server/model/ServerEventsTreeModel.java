/*
 * Tree model for server event groups with ServerEvent elements, whose root is an iconned group for
 * server alerts. Setting up filter processors adds two blank row groups at root level and creates
 * a saved searches heading. When a group is moved to the final child, the heading is first
 * inserted after the second blank row unless it is already a root group. Filter processors read
 * from XML become TextAlertFilter instances.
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

public class ServerEventsTreeModel extends
		AbstractTreeModel<ResourceContainerGroup, ResourceContainer>
{
	protected TechClient client;

	/**
	 * Created in addFilterProcessors; blankRowGroup2 is the anchor for inserting the heading, so
	 * that method must run before insertSpecialRootGroup.
	 */
	private AlertBlankRowGroup blankRowGroup1;
	private AlertBlankRowGroup blankRowGroup2;

	private AlertHeadingGroup savedSearchHeading;

	/**
	 * Creates the heading up front so it exists before addFilterProcessors, which replaces it with
	 * a new one.
	 */
	public ServerEventsTreeModel()
	{
		initSaveHeading();
	}

	public void setTechClient(TechClient client)
	{
		this.client = client;
	}

	protected void addFilterProcessors()
	{
		blankRowGroup1 = AlertBlankRowGroup.newBlankRowGroup();
		blankRowGroup2 = AlertBlankRowGroup.newBlankRowGroup();
		
		treeModel.addChild(null, blankRowGroup1);
		treeModel.addChild(null, blankRowGroup2);

		
		savedSearchHeading = AlertHeadingGroup.newHeadingGroup(Language.get("SAVED_SEARCHES"));
	}

	public TechClient getTechClient()
	{
		return client;
	}

	/**
	 * Returns early if the group is already a root group, so repeated moves add the heading only
	 * once; any group other than the heading is ignored.
	 */
	protected void insertSpecialRootGroup(ResourceContainerGroup group)
	{
		if (containsRootGroup(group))
		{
			return;
		}
		
		if (group == savedSearchHeading)
		{
			treeModel.insertChildAfter(null, group, blankRowGroup2);
		}
	}

	protected ResourceContainerGroup initRootGroup()
	{
		return IconnedEventAlertGroup.newIconnedGroup(
			Language.get("SERVER_ALERTS"),
			ImageLoader.getImageIcon("images/svg/computing/database.svg,24"));
	}

	public ResourceContainerGroup newGroup(String name)
	{
		return EventAlertGroup.newGroup(name);
	}

	public ResourceContainerGroup[] initGroupArray(int count)
	{
		return new ResourceContainerGroup[count];
	}

	public ServerEvent[] initElementArray(int count)
	{
		return new ServerEvent[count];
	}

	public String getXMLRootTag()
	{
		return "ServerEventsModel";
	}

	private void initSaveHeading()
	{
		if (savedSearchHeading == null)
		{
			savedSearchHeading = AlertHeadingGroup.
								newHeadingGroup(Language.get("SAVED_SEARCHES"));
		}
	}

	/**
	 * Inserts the heading first so it is in place before the base class moves the group.
	 */
	public void moveGroupToFinalChild(ResourceContainerGroup groupToSave)
	{
		insertSpecialRootGroup(savedSearchHeading);

		super.moveGroupToFinalChild(groupToSave);
	}

	protected void startBatchAddMachines()
	{
		super.startBatchAddMachines();
	}

	protected void endBatchAddMachines()
	{
		super.endBatchAddMachines();
	}

	/**
	 * The filter is built with null arguments and filled from the XML element before being added.
	 */
	protected void loadFilterProcessor(Element filterProcessor)
	{
		TextAlertFilter filter = new TextAlertFilter(null, null);
		filter.fromXML(this, filterProcessor);
		addFilterProcessor(filter, filter.getRoot(), false);
	}
}
