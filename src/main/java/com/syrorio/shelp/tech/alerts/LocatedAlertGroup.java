/*
 * Group type for located alerts; clone builds a new group with the same name and copies its state
 * via copyStateFrom.
 */
package com.syrorio.shelp.tech.alerts;

public class LocatedAlertGroup extends ResourceContainerGroup
{

	protected LocatedAlertGroup(String groupName)
	{
		super(groupName);
	}

	static public ResourceContainerGroup newGroup(String name)
	{
		return new LocatedAlertGroup(name);
	}
	
	public Object clone()
	{
		LocatedAlertGroup group = new LocatedAlertGroup(groupName);
		group.copyStateFrom(this);
		return group;
	}

	
}
