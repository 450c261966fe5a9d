/*
 * Provides an alert group that carries a Swing icon, read and replaced through IconnedInterface.
 * The tree model uses it for the root "all alerts" row and the triggered-alerts row.
 */
package com.syrorio.shelp.tech.alerts.alerts.model;

import com.syrorio.shelp.tech.access.model.subgroups.IconnedInterface;
import com.syrorio.shelp.tech.alerts.LocatedAlertGroup;
import com.syrorio.shelp.tech.alerts.ResourceContainerGroup;

import javax.swing.Icon;

public class IconnedAlertGroup extends LocatedAlertGroup implements IconnedInterface {

	private Icon icon;

	protected IconnedAlertGroup(String groupName,Icon icon)
	{
		super(groupName);
		this.icon=icon;
	}

	/**
	 * Returns the base group type, so callers that need the icon methods must check for or cast to
	 * IconnedInterface.
	 */
	public static ResourceContainerGroup newIconnedGroup(String name,Icon icon)
	{
		return new IconnedAlertGroup(name,icon);
	}

	@Override
	public Icon getIconForGroup() {

		return this.icon;
	}

	@Override
	public void setIconForGroup(Icon icon) {

		this.icon=icon;
	}
}
