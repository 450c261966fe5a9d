/*
 * Plain group for server events, made through newGroup. clone creates a new EventAlertGroup with
 * the same name and copies the rest of its state with copyStateFrom.
 */
package com.syrorio.shelp.tech.alerts.events.server.model;

import com.syrorio.shelp.tech.alerts.ResourceContainerGroup;

/**
 * Plain folder group for server event alerts.
 */
public class EventAlertGroup extends ResourceContainerGroup
{
	// Class Methods:
	protected EventAlertGroup(String groupName)
	{
		super(groupName);
	}

	public static ResourceContainerGroup newGroup(String aGroupName)
	{
		return (new EventAlertGroup(aGroupName));
	}

	@Override
	public Object clone()
	{
		EventAlertGroup newGroup = new EventAlertGroup(this.groupName);
		newGroup.copyStateFrom(this);
		return newGroup;
	}
}
