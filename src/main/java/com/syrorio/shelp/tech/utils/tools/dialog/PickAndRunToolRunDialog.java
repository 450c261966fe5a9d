package com.syrorio.shelp.tech.utils.tools.dialog;

import com.syrorio.shelp.common.toolbox.ToolBoxItem;
import com.syrorio.shelp.proxy.TechGroupPermissions;

import valriza.ostools.OSType;

/**
 * Shows a list of tools, allows the user to pick one and executes the picked tool
 *
 */
public abstract class PickAndRunToolRunDialog extends PickToolRunDialog
{
	protected PickAndRunToolRunDialog(int allowScripting,OSType[] operatingSystemsIncluded,TechGroupPermissions permissions)
	{
		super(allowScripting,operatingSystemsIncluded,permissions);
	}

	/**
	 * super stores the pick and calls pickedTool, which does nothing here, before the tool is
	 * executed.
	 */
	@Override
	public void runToolBoxItem(ToolBoxItem i)
	{
		super.runToolBoxItem(i);
		executeTool(i);
	}

	protected abstract void executeTool(ToolBoxItem i);

	@Override
	protected void pickedTool(ToolBoxItem pickedItem)
	{
		//Nothing to do
	}
}
