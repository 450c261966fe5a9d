package com.syrorio.shelp.proxy.logging.targets.tag;

import com.syrorio.shelp.common.Language;

import valriza.message.Message;

import utils.loggingframework.targets.LocatableAbstractTarget;

public class TagMachineTarget extends LocatableAbstractTarget
{
	private int	tagIDsToAdd[];
	private int	tagIDsToRemove[];
	
	public String getID()
	{
		return "TagMachineTarget";
	}
	
	@Override
	public String getName()
	{
		return Language.get("TAG_TARGET_NAME");
	}
	
	@Override
	protected void fromMessage(byte version, Message m)
	{
		// The add list comes before the remove list, matching the order toMessage writes them.
		tagIDsToAdd=m.getNextIntArray();
		tagIDsToRemove=m.getNextIntArray();
	}

	@Override
	public void toMessage(Message m)
	{
		super.toMessage(m);
		m.append(tagIDsToAdd);
		m.append(tagIDsToRemove);
	}
}
