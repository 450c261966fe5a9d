/*
 * Groups of server events: element arrays are created as ServerEvent arrays, and clone builds a
 * new group with the same name and copies the remaining state through copyStateFrom.
 */
package com.syrorio.shelp.tech.alerts.events.server.model;

import com.syrorio.shelp.proxy.types.ResourceContainer;
import com.syrorio.shelp.proxy.types.ServerEvent;
import com.syrorio.shelp.tech.alerts.ResourceContainerGroup;

public class EventAlertGroup extends ResourceContainerGroup
{
	protected EventAlertGroup(String groupName)
	{
		super(groupName);
	}

	public static ResourceContainerGroup newGroup(String name)
	{
		return new EventAlertGroup(name);
	}
	
	public Object clone()
	{
		EventAlertGroup group = new EventAlertGroup(groupName);
		group.copyStateFrom(this);
		return group;
	}

	/**
	 * Element storage created here is typed ServerEvent.
	 */
	protected ResourceContainer[] initElementArray(int count)
	{
		return new ServerEvent[count];
	}		
}
