/*
 * Supplies the group, element and filter types that the generic AbstractTreeModel needs for the
 * server events tree. The root is an icon group titled with the SERVER_ALERTS text. Two blank row
 * groups are added under a null parent, and a saved searches heading is kept aside.
 * insertSpecialRootGroup inserts that heading after the second blank row, and removeFilter takes
 * it out once no TextAlertFilter is left. Filters loaded from XML and those made by initTextFilter
 * are all TextAlertFilter instances.
 */
package com.syrorio.shelp.tech.alerts.events.server.model;

import com.syrorio.shelp.common.Language;
import com.syrorio.shelp.images.TechnicianIcons;
import com.syrorio.shelp.proxy.types.ResourceContainer;
import com.syrorio.shelp.proxy.types.ServerEvent;
import com.syrorio.shelp.tech.alerts.ResourceContainerGroup;
import com.syrorio.shelp.tech.alerts.alerts.model.FilterAlertResultsGroup;
import com.syrorio.shelp.tech.alerts.alerts.model.filters.TextAlertFilter;
import com.syrorio.shelp.tech.alerts.alerts.model.subgroups.AlertBlankRowGroup;
import com.syrorio.shelp.tech.alerts.alerts.model.subgroups.AlertHeadingGroup;
import com.syrorio.shelp.tech.hierarchy.model.AbstractTreeModel;
import com.syrorio.shelp.tech.hierarchy.model.TreeNodeFilterProcessor;
import com.syrorio.shelp.tech.hierarchy.ui.AbstractTextFilter;

import org.w3c.dom.Element;

import utils.swing.images.ImageLoader;

/**
 * Tree model for server event alerts.
 */
public class ServerEventsTreeModel extends AbstractTreeModel<ResourceContainerGroup, ResourceContainer>
{
	// Class Members:
	private AlertBlankRowGroup blankRowGroup1;
	private AlertBlankRowGroup blankRowGroup2;

	/**
	 * Made by both initSaveHeading and addFilterProcessors; initSaveHeading creates it only while
	 * still null.
	 */
	private AlertHeadingGroup savedSearchHeading;

	// Class Methods:
	public ServerEventsTreeModel()
	{
		super();
		// Ensures the heading exists once the constructor returns.
		initSaveHeading();
	}

	@Override
	protected void addFilterProcessors()
	{
		blankRowGroup1 = AlertBlankRowGroup.newBlankRowGroup();
		blankRowGroup2 = AlertBlankRowGroup.newBlankRowGroup();
		treeModel.addChild(null, blankRowGroup1);
		treeModel.addChild(null, blankRowGroup2);
		// insertSpecialRootGroup matches the heading by identity, so only the instance created
		// most recently here gets inserted.
		savedSearchHeading = AlertHeadingGroup.newHeadingGroup(Language.get("SAVED_SEARCHES"));
	}

	/**
	 * Any group other than the heading is ignored, and the heading is skipped if already present.
	 * Otherwise it goes right after blankRowGroup2, below both blank rows.
	 */
	@Override
	protected void insertSpecialRootGroup(ResourceContainerGroup group)
	{
		// Only insert the saved-searches heading if it isn't already in the tree:
		if (containsRootGroup(group))
			return;
		else if (group == savedSearchHeading)
			treeModel.insertChildAfter(null, group, blankRowGroup2);
	}

	@Override
	protected ResourceContainerGroup initRootGroup()
	{
		return IconnedEventAlertGroup.newIconnedGroup(Language.get("SERVER_ALERTS"), ImageLoader.getImageIcon(TechnicianIcons.ALERTS_SERVER_EVENTS));
	}

	@Override
	public ResourceContainerGroup newGroup(String name)
	{
		return EventAlertGroup.newGroup(name);
	}

	@Override
	public ResourceContainerGroup[] initGroupArray(int size)
	{
		return new ResourceContainerGroup[size];
	}

	@Override
	public ServerEvent[] initElementArray(int size)
	{
		return new ServerEvent[size];
	}

	@Override
	public String getXMLRootTag()
	{
		return "ServerEventsModel";
	}

	// ----------------------------- FilterAlertRoot Methods -------------------------------------
	private void initSaveHeading()
	{
		if (savedSearchHeading == null)
			savedSearchHeading = AlertHeadingGroup.newHeadingGroup(Language.get("SAVED_SEARCHES"));
	}

	@Override
	protected void startBatchAddMachines()
	{
		super.startBatchAddMachines();
	}

	@Override
	protected void endBatchAddMachines()
	{
		super.endBatchAddMachines();
	}

	@Override
	protected void loadFilterProcessor(Element filterProcessor)
	{
		// Starts from an empty filter that fromXML fills in, then registers it under the root
		// group fromXML gave it.
		TextAlertFilter tf = new TextAlertFilter(null, null);
		tf.fromXML(this, filterProcessor);

		addFilterProcessor(tf, (ResourceContainerGroup) tf.getRoot(), false);
	}

	@Override
	public void removeFilter(ResourceContainerGroup group)
	{
		// The heading stays while any TextAlertFilter remains. For example, with two saved
		// searches, removing one leaves the other, so the loop returns early; removing the last
		// one removes the heading.
		super.removeFilter(group);

		for (TreeNodeFilterProcessor filter : filterProcessors)
		{
			if (filter instanceof TextAlertFilter)
				return;
		}

		removeGroup(savedSearchHeading);
	}

	@Override
	public ResourceContainerGroup createFilterResultsGroup(String defaultSearchName)
	{
		return FilterAlertResultsGroup.newResultsGroup(defaultSearchName);
	}

	@Override
	public AbstractTextFilter<ResourceContainerGroup, ResourceContainer> initTextFilter(ResourceContainerGroup root)
	{
		return new TextAlertFilter(root);
	}
}
