/*
 * Shows a machine's status as label text next to a StatusIcon that paints the same machine.
 * setMachine builds the text from the machine's availability, session count, isInUse value and
 * restart or upgrade flags, and stores the plain status phrase in machineStatus. updateTimer does
 * nothing until setMachine has been called. After that it only redraws the greyed elapsed-time
 * suffix, and only in the case where setMachine would have shown that suffix.
 */
package com.syrorio.shelp.tech.access.contents.ui;

import com.syrorio.shelp.common.Language;
import com.syrorio.shelp.proxy.types.Machine;
import com.syrorio.shelp.util.ElapsedTimeFormatter;

import javax.swing.JLabel;

import utils.swing.customlaf.SHLF;

/**
 * Label control that manages a machine status icon along with a machine status string.
 */
@SuppressWarnings("serial")
public class MachineStatusLabel extends JLabel 
{
	/**
	 * The label and this icon follow the same machine, because setMachine hands the machine to the
	 * icon as well.
	 */
	private StatusIcon icon = new StatusIcon(true);
	/**
	 * Plain status phrase without markup; updateTimer reuses it to rebuild the text.
	 */
	private String machineStatus;
	private ElapsedTimeFormatter etf = new ElapsedTimeFormatter();
	private Machine machine;
	
	public MachineStatusLabel() 
	{
		setIcon(icon);
		setIconTextGap(SHLF.scale(10));
	}
	
	public String getMachineStateText()
	{
		return machineStatus;
	}
	
	public void updateTimer() 
	{
		if (machine == null)
			return;
		
		// These conditions match the final branch of setMachine, so a periodic refresh never
		// overwrites a restart or upgrade note; an empty suffix leaves the text unchanged.
		if (machine.isAvailable() && machine.isInUse() == 2)
		{
			String lastUsedTime = getLastUsedTimeString();
			if (machine.needsRestarting() == false && machine.needsUpgrading() == false && lastUsedTime != null && lastUsedTime.length() > 0)
				setText("<html>" + machineStatus + " <font color=\"#999999\">" + lastUsedTime + "</font>");
		}
	}
	
	public void setMachine(Machine machine) 
	{
		this.machine = machine;
		
		icon.setMachine(machine);
		
		if (machine.isAvailable() == true)
		{
			String lastUsedTime = "";
			
			machineStatus = "";
						
			// An active session count wins over isInUse; an isInUse of 0, or any value other than
			// 1 or 2, leaves the status empty.
			if (machine.getActiveSessionCount_ClientOnly(true) > 0)
				machineStatus = Language.get("IN_SESSION");
			else if (machine.isInUse() == 1)
				machineStatus = Language.get("MACHINE_IN_USE");
			else if (machine.isInUse() == 0)
				machineStatus = "";
			else if (machine.isInUse() == 2)
				machineStatus = Language.get("MACHINE_NOT_IN_USE");

			// If its not in use, add a last inuse timer
			if (machine.isInUse() == 2) 
			{
				lastUsedTime = getLastUsedTimeString();
			}

			String text;
			// A pending restart wins over an upgrade; when the status is empty the note appears
			// alone, without parentheses or grey colour.
			if (machine.needsRestarting() == true) 
			{
				if (machineStatus != null && machineStatus.length() > 0)
				{
					text = machineStatus + " <font color=\"#999999\">(" + Language.get("NEEDS_UPDATING") + ")</font>";
				}
				else
					text = Language.get("NEEDS_UPDATING"); 
			}
			else if (machine.needsUpgrading() == true)
			{
				if (machineStatus != null && machineStatus.length() > 0)
					text = machineStatus + " <font color=\"#999999\">(" + Language.get("NEEDS_UPGRADING") + ")</font>";
				else
					text = Language.get("NEEDS_UPGRADING");
			}
			else
			{
				// Add the last-used and status
				if (lastUsedTime != null && lastUsedTime.length() > 0)
					text = machineStatus + " <font color=\"#999999\">" + lastUsedTime + "</font>";
				else
					text = machineStatus;
			}
			// The html prefix makes JLabel render the font tags.
			text = "<html>" + text;
			setText(text);
		}
		else
		{
			machineStatus = Language.get("OFFLINE");
			setText(machineStatus);
		}
	}
	
	private String getLastUsedTimeString() 
	{
		// A zero time means no last-in-use time, so null is returned and callers add no suffix.
		long time = machine.getLastInUseTimeMillis();
		if (time == 0)
			return null;
		
		// Example: a 450 ms difference becomes 1000, and 12345 ms becomes 12000, so the formatter
		// never gets less than one second.
		long diff = System.currentTimeMillis() - time;
		if (diff < 1000)
			diff = 1000;
		else
			diff = diff / 1000 * 1000; // Round the time diff down to whole seconds
		
		return "(" + Language.get("MACHINE_IN_USE") + " " + etf.getFormattedTimeAgo(diff) + ")"; 
	}
}
