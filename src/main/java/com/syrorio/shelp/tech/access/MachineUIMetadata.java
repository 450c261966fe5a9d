package com.syrorio.shelp.tech.access;

import javax.swing.Icon;

/**
 * Display state the technician UI attaches to a machine (or alert) while an action runs on it:
 * the icon shown in place of its normal one.
 */
public class MachineUIMetadata
{
	private Icon icon;

	public Icon getIcon()
	{
		return icon;
	}

	public void setIcon(Icon icon)
	{
		this.icon = icon;
	}
}
