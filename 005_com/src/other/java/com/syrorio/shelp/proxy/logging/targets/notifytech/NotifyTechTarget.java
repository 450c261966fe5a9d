/*
 * Holds a log target's settings (a notify-all flag, technician and group ID arrays with matching
 * name arrays, a title, a message and a per-machine flag) and carries them through a Message.
 * toMessage writes the base target fields and then these in a fixed order, and fromMessage reads
 * them back in that same order.
 */
package com.syrorio.shelp.proxy.logging.targets.notifytech;

import com.syrorio.shelp.common.Language;

import valriza.message.Message;

import utils.loggingframework.targets.LocatableAbstractTarget;

public class NotifyTechTarget extends LocatableAbstractTarget
{
	public boolean perMachine;
	private int techniciansToNotify[];
	private String[] technicianNames;
	private int	groupsToNotify[];
	private String[] groupNames;
	private boolean notifyAllTechnicians;
	private String title=null;
	private String message=null;
	
	public String getID()
	{
		return "NotifyTechTarget";
	}
	
	@Override
	public String getName()
	{
		return Language.get("NOTIFY_TECH_TARGET_NAME");
	}
	
	@Override
	protected void fromMessage(byte version, Message m)
	{
		notifyAllTechnicians=m.getNextBoolean();
		techniciansToNotify=m.getNextIntArray();
		groupsToNotify=m.getNextIntArray();
		technicianNames=m.getNextStringArray();
		groupNames=m.getNextStringArray();
		title=m.getNextString();
		message=m.getNextString();
		// perMachine is the last field and is optional: a message that ends after the text fields
		// leaves it at its default false.
		if (m.hasNext())
		{
			perMachine=m.getNextBoolean();
		}
	}

	@Override
	public void toMessage(Message m)
	{
		// The appends must keep the order fromMessage reads in; if they differ, every later field
		// is read as the wrong type.
		super.toMessage(m);
		m.append(notifyAllTechnicians);
		m.append(techniciansToNotify);
		m.append(groupsToNotify);
		m.append(technicianNames);
		m.append(groupNames);
		m.append(title);
		m.append(message);
		m.append(perMachine);
	}
}
