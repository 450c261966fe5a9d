/*
 * Applies text-based filters to alert groups. Each filter reports its results in a temporary
 * FilterAlertResultsGroup. The two-argument constructor is the one AlertTreeModel calls with nulls
 * before restoring the filter's state from XML; the one-argument form takes only a root group.
 */
package com.syrorio.shelp.tech.alerts.alerts.model.filters;

import com.syrorio.shelp.proxy.types.ResourceContainer;
import com.syrorio.shelp.tech.access.smartfilter.SFExpression;
import com.syrorio.shelp.tech.alerts.ResourceContainerGroup;
import com.syrorio.shelp.tech.alerts.alerts.model.FilterAlertResultsGroup;
import com.syrorio.shelp.tech.hierarchy.ui.AbstractTextFilter;
import com.syrorio.shelp.tech.hierarchy.ui.FilterSpec;

public class TextAlertFilter extends AbstractTextFilter<ResourceContainerGroup,ResourceContainer>
{
	@Override
	protected ResourceContainerGroup createFilterResultsGroup(String groupName)
	{
		return FilterAlertResultsGroup.newResultsGroup(groupName);
	}

	public TextAlertFilter(ResourceContainerGroup rootGroup,FilterSpec filter)
	{
		super(rootGroup,filter);
	}

	public TextAlertFilter(ResourceContainerGroup rootGroup)
	{
		super(rootGroup);
	}

	@Override
	protected boolean resolveExpression(SFExpression expression, ResourceContainer next) {

		return false;
	}

}
