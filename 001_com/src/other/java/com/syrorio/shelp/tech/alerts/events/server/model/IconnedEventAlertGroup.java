/*
 * Adds an icon to an EventAlertGroup, kept in one field that the IconnedInterface getter and
 * setter read and write. The static newIconnedGroup factory creates one and returns it typed as
 * ResourceContainerGroup.
 */
package com.syrorio.shelp.tech.alerts.events.server.model;

import com.syrorio.shelp.tech.access.model.subgroups.IconnedInterface;
import com.syrorio.shelp.tech.alerts.ResourceContainerGroup;

import javax.swing.Icon;

/**
 * Event alert group that carries its own icon.
 */
public class IconnedEventAlertGroup extends EventAlertGroup implements IconnedInterface
{
	// Class Members:
	private Icon icon;

	// Class Methods:
	protected IconnedEventAlertGroup(String groupName, Icon icon)
	{
		super(groupName);

		this.icon = icon;
	}

	public static ResourceContainerGroup newIconnedGroup(String aGroupName, Icon icon)
	{
		return (new IconnedEventAlertGroup(aGroupName, icon));
	}

	// ------------------------------ IconnedInterface Methods -------------------------

	@Override
	public Icon getIconForGroup()
	{
		return icon;
	}

	@Override
	public void setIconForGroup(Icon icon)
	{
		// Replaces the icon given at construction; a null icon is stored as is.
		this.icon = icon;
	}
}
