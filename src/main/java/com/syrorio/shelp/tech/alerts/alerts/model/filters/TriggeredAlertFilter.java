/*
 * Filters the alert tree down to triggered alerts and collects them under the group passed in,
 * which AlertTreeModel sets to its triggered-alerts row. Its metadata tag is the constant
 * "TRIGGERED".
 */
package com.syrorio.shelp.tech.alerts.alerts.model.filters;

import com.syrorio.shelp.proxy.types.LocatedAlert;
import com.syrorio.shelp.proxy.types.ResourceContainer;
import com.syrorio.shelp.tech.alerts.ResourceContainerGroup;
import com.syrorio.shelp.tech.hierarchy.model.TreeNodeFilterProcessor;

public class TriggeredAlertFilter extends TreeNodeFilterProcessor<ResourceContainerGroup,ResourceContainer>
{
	private ResourceContainerGroup rootGroup;

	public TriggeredAlertFilter(ResourceContainerGroup rootGroup)
	{
		this.rootGroup=rootGroup;
	}

	@Override
	public boolean includes(ResourceContainer alert)
	{
		// Elements that are not LocatedAlert are always excluded; for example, a plain
		// ResourceContainer gives false without any triggered check.
		if(alert instanceof LocatedAlert)
		{
			LocatedAlert la = (LocatedAlert)alert;
			return la.isTriggered();
		}

		return false;
	}

	@Override
	public ResourceContainerGroup getRoot()
	{
		return this.rootGroup;
	}

	@Override
	public void setRoot(ResourceContainerGroup rootGroup)
	{
		this.rootGroup=rootGroup;
	}

	@Override
	public String getXMLIdentifier()
	{
		return null;
	}

	@Override
	public String getMetadata()
	{
		return "TRIGGERED";
	}

	@Override
	public void saveToXML(StringBuffer xmlBuffer)
	{
	}

	@Override
	public boolean removeIfEmpty()
	{
		// Returning true lets the model remove this filter's group whenever no alert matches.
		return true;
	}
}
