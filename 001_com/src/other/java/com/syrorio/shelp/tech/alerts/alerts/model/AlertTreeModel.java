/*
 * Builds the alert tree on the generic tree model. It supplies the alert-specific group, element
 * and filter types, plus fixed root rows: an "all alerts" root, a triggered-alerts group, two
 * blank spacer rows and a saved-searches heading. The triggered group and heading are placed at
 * fixed positions only when they are inserted. The heading stays only while at least one text
 * filter remains. Saved filters are rebuilt from XML as text filters.
 */
package com.syrorio.shelp.tech.alerts.alerts.model;

import com.syrorio.shelp.common.Language;
import com.syrorio.shelp.images.TechnicianIcons;
import com.syrorio.shelp.proxy.techclient.TechClient;
import com.syrorio.shelp.proxy.types.LocatedAlert;
import com.syrorio.shelp.proxy.types.ResourceContainer;
import com.syrorio.shelp.tech.alerts.LocatedAlertGroup;
import com.syrorio.shelp.tech.alerts.ResourceContainerGroup;
import com.syrorio.shelp.tech.alerts.alerts.model.filters.TextAlertFilter;
import com.syrorio.shelp.tech.alerts.alerts.model.filters.TriggeredAlertFilter;
import com.syrorio.shelp.tech.alerts.alerts.model.subgroups.AlertBlankRowGroup;
import com.syrorio.shelp.tech.alerts.alerts.model.subgroups.AlertHeadingGroup;
import com.syrorio.shelp.tech.hierarchy.model.AbstractTreeModel;
import com.syrorio.shelp.tech.hierarchy.model.TreeNodeFilterProcessor;
import com.syrorio.shelp.tech.hierarchy.ui.AbstractTextFilter;

import org.w3c.dom.Element;

import utils.swing.images.ImageLoader;

public class AlertTreeModel extends AbstractTreeModel<ResourceContainerGroup, ResourceContainer>
{
	/**
	 * Stored by setTechClient; no method shown here reads it.
	 */
	protected TechClient           client;
	/**
	 * Assigned in addFilterProcessors, not the constructor, so it stays null until that method has
	 * run.
	 */
	protected ResourceContainerGroup triggeredAlerts;

	/**
	 * Both spacer rows serve as position anchors: insertSpecialRootGroup places the saved-search
	 * heading directly after the second one.
	 */
	private AlertBlankRowGroup blankRowGroup1;
	private AlertBlankRowGroup blankRowGroup2;

	public AlertTreeModel()
	{
		super();
		// Creates the heading only when none exists yet, so a heading that is already assigned is
		// kept.
		initSaveHeading();
	}

	public void setTechClient(TechClient client)
	{
		this.client	= client;
	}

	@Override
	protected void addFilterProcessors()
	{
		this.triggeredAlerts	= IconnedAlertGroup.newIconnedGroup(Language.get("TRIGGERED_ALERTS"),ImageLoader.getImageIcon(TechnicianIcons.ALERT_TRIGGERED_YELLOW));

		blankRowGroup1 = AlertBlankRowGroup.newBlankRowGroup();
		blankRowGroup2 = AlertBlankRowGroup.newBlankRowGroup();

		// A null parent adds at root level. The two rows are added in order, so blankRowGroup2
		// ends up after blankRowGroup1.
		treeModel.addChild(null, blankRowGroup1);
		treeModel.addChild(null, blankRowGroup2);
		this.savedSearchHeading=AlertHeadingGroup.newHeadingGroup(Language.get("SAVED_SEARCHES"));

		// The filterProcessors list is locked on its own monitor while the triggered filter is
		// registered.
		synchronized(filterProcessors)
		{
			this.filterProcessors.add(new TriggeredAlertFilter(triggeredAlerts));
		}
	}

	@Override
	protected void insertSpecialRootGroup(ResourceContainerGroup group)
	{
		// Inserting a group that is already at root level does nothing, so repeated calls cannot
		// duplicate a row.
		if(containsRootGroup(group))
		{
			return;
		}

		// Only the triggered group and the saved-search heading have fixed slots; any other group
		// passed here is silently not inserted.
		if(group==triggeredAlerts)
		{
			this.treeModel.insertChildAfter(null, group, rootElementGroup);
		}
		else
		if(group==savedSearchHeading)
		{
			this.treeModel.insertChildAfter(null, group, blankRowGroup2);
		}
	}

	@Override
	protected ResourceContainerGroup initRootGroup()
	{
		return IconnedAlertGroup.newIconnedGroup(Language.get("ALL_ALERTS"),ImageLoader.getImageIcon(TechnicianIcons.ALERTS_MONITORING));
	}

	@Override
	public ResourceContainerGroup newGroup(String name)
	{
		return LocatedAlertGroup.newGroup(name);
	}

	@Override
	public ResourceContainerGroup[] initGroupArray(int size)
	{
		return new ResourceContainerGroup[size];
	}

	@Override
	public LocatedAlert[] initElementArray(int size)
	{
		return new LocatedAlert[size];
	}

	@Override
	public String getXMLRootTag()
	{
		return "AlertsModel";
	}

	private void initSaveHeading()
	{
		// Guard for the constructor path; addFilterProcessors reassigns the heading
		// unconditionally.
		if(this.savedSearchHeading==null)
		{
			this.savedSearchHeading=AlertHeadingGroup.newHeadingGroup(Language.get("SAVED_SEARCHES"));
		}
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
	protected void loadFilterProcessor(Element filterProcessor)
	{
		// The filter starts with no root and no spec; fromXML must fill both in before getRoot is
		// used on the next line.
		TextAlertFilter filter = new TextAlertFilter(null,null);
		filter.fromXML(this, filterProcessor);
		this.addFilterProcessor(filter, filter.getRoot(), false);
	}

	@Override
	public void removeFilter(ResourceContainerGroup filterGroup)
	{
		super.removeFilter(filterGroup);

		// Keep the saved-search heading while any text filter remains
		for(TreeNodeFilterProcessor<ResourceContainerGroup,ResourceContainer> next : this.filterProcessors)
		{
			if(next instanceof TextAlertFilter)
			{
				return;
			}
		}
		// Runs only when the loop found no TextAlertFilter. For example, removing the last saved
		// search leaves only the triggered filter, so the heading row is dropped too.
		this.removeGroup((ResourceContainerGroup)this.savedSearchHeading);
	}

	@Override
	public ResourceContainerGroup createFilterResultsGroup(String groupName)
	{
		return FilterAlertResultsGroup.newResultsGroup(groupName);
	}

	@Override
	public AbstractTextFilter<ResourceContainerGroup, ResourceContainer> initTextFilter(ResourceContainerGroup group)
	{
		return new TextAlertFilter(group);
	}
}
