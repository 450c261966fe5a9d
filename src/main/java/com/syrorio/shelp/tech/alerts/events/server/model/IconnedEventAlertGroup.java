/*
 * A server event group that also carries an icon, read and replaced through IconnedInterface; the
 * tree model builds its root group with it.
 */
package com.syrorio.shelp.tech.alerts.events.server.model;

import com.syrorio.shelp.tech.access.model.subgroups.IconnedInterface;
import com.syrorio.shelp.tech.alerts.ResourceContainerGroup;

import javax.swing.Icon;

public class IconnedEventAlertGroup extends EventAlertGroup implements IconnedInterface
{
	private Icon icon;

	/**
	 * The icon may be replaced later by setIconForGroup.
	 */
	protected IconnedEventAlertGroup(String groupName, Icon icon)
	{
		super(groupName);
		this.icon = icon;
	}

	public static ResourceContainerGroup newIconnedGroup(String name, Icon icon)
	{
		return new IconnedEventAlertGroup(name, icon);
	}
	
	public Icon getIconForGroup()
	{
		return icon;
	}

	public void setIconForGroup(Icon icon)
	{
		this.icon = icon;
	}
}
