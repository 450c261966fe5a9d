/*
 * Base for popups that list toolbox tools and hand the chosen one to a subclass. The constructor
 * passes two false flags, the OS filter and the scripting setting to ToolBoxUI, then applies the
 * group permissions. Running a row goes through runItem to the abstract runToolBoxItem. Selecting
 * a tool without running it closes the popup through hidePopup. The static helpers build OS filter
 * arrays of the kind the constructor takes.
 */
package com.syrorio.shelp.tech.utils.tools;

import com.syrorio.shelp.common.toolbox.ToolBoxItem;
import com.syrorio.shelp.proxy.TechGroupPermissions;
import com.syrorio.shelp.proxy.types.Machine;
import com.syrorio.shelp.tech.access.utils.MachineSelection;
import com.syrorio.shelp.tech.toolbox.ToolBoxResultWrapper;
import com.syrorio.shelp.tech.toolbox.ToolBoxUI;

import valriza.ostools.OSType;

public abstract class AbstractToolPopup extends ToolBoxUI
{
	protected AbstractToolPopup(int allowScripting,OSType[] operatingSystemsIncluded,TechGroupPermissions permissions)
	{
		super(false,false,operatingSystemsIncluded,allowScripting);
		setPermissions(permissions);
	}

	@Override
	public void performSave()
	{}

	protected abstract void hidePopup();

	@Override
	public void toolSelectedButNotRun()
	{
		hidePopup();
	}

	@Override
	public ToolBoxResultWrapper runItem(ToolBoxRowItem toolBoxRowItem,ToolBoxItem i)
	{
		// The row argument is ignored, a null item is logged as "null", and the method always
		// returns null.
		System.out.println("[PickAToolPopup] Tool selected for execution "+(i==null ? "null":i.getName()));
		runToolBoxItem(i);
		return(null);
	}

	public abstract void runToolBoxItem(ToolBoxItem i);

	public static OSType[] getOSFor(Machine selectedMachine)
	{
		OSType[] osTypes=null;

		// The checks run Windows, then Mac, then Linux, so the first match wins. Anything else
		// gives UNKNOWN, and the result always has exactly one element.
		if(selectedMachine.isWindows())
		{
			osTypes=new OSType[]{OSType.WINDOWS};
		}
		else if(selectedMachine.isMac())
		{
			osTypes=new OSType[]{OSType.MACOS};
		}
		else if(selectedMachine.isLinux())
		{
			osTypes=new OSType[]{OSType.LINUX};
		}
		else
		{
			osTypes=new OSType[]{OSType.UNKNOWN};
		}
		return(osTypes);
	}

	public static OSType[] getForAllOS()
	{
		return(new OSType[]{OSType.WINDOWS,OSType.MACOS,OSType.LINUX});
	}

	public static OSType[] getOSFor(MachineSelection selectedMachines,boolean selectedOnly)
	{
		OSType[] ta=null;
		int count=0;

		// The count pass sizes the array exactly, so the fill pass must test the same conditions
		// in the same order. With selectedOnly true, windows=3, osx=0 and linux=1 give a count of
		// 2 and the result {WINDOWS, LINUX}. No matches give an empty array.
		if(selectedOnly)
		{
			if(selectedMachines.windows>0)
				count++;
			if(selectedMachines.osx>0)
				count++;
			if(selectedMachines.linux>0)
				count++;
		}
		else
		{
			if(selectedMachines.getTotalWindows()>0)
				count++;
			if(selectedMachines.getTotalMacos()>0)
				count++;
			if(selectedMachines.getTotalLinux()>0)
				count++;
		}

		ta=new OSType[count];
		count=0;

		if(selectedOnly)
		{
			if(selectedMachines.windows>0)
				ta[count++]=OSType.WINDOWS;
			if(selectedMachines.osx>0)
				ta[count++]=OSType.MACOS;
			if(selectedMachines.linux>0)
				ta[count++]=OSType.LINUX;
		}
		else
		{
			if(selectedMachines.getTotalWindows()>0)
				ta[count++]=OSType.WINDOWS;
			if(selectedMachines.getTotalMacos()>0)
				ta[count++]=OSType.MACOS;
			if(selectedMachines.getTotalLinux()>0)
				ta[count++]=OSType.LINUX;
		}
		return(ta);
	}
}
