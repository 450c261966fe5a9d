/*
 * Holds a log target's tool settings (owner ID and name, tool ID and name) and serializes them
 * through a Message.
 */
package com.syrorio.shelp.proxy.logging.targets.runtool;

import com.syrorio.shelp.common.Language;

import valriza.message.Message;

import utils.loggingframework.targets.LocatableAbstractTarget;

public class RunToolTarget extends LocatableAbstractTarget
{
	private int toolBoxOwnerID;
	private String toolBoxOwnerName;
	private String toolToRunID;
	private String toolName;
	
	public String getID()
	{
		return "RunToolTarget";
	}
	
	@Override
	public String getName()
	{
		return Language.get("RUN_TOOL_TARGET_NAME");
	}
	
	@Override
	protected void fromMessage(byte version, Message m)
	{
		// Reads in the order toMessage writes: owner ID, tool ID, tool name, then owner name,
		// which is not the order the fields are declared in.
		toolBoxOwnerID=m.getNextInt();
		toolToRunID=m.getNextString();
		toolName=m.getNextString();
		toolBoxOwnerName=m.getNextString();
	}

	@Override
	public void toMessage(Message m)
	{
		super.toMessage(m);
		m.append(toolBoxOwnerID);
		m.append(toolToRunID);
		m.append(toolName);
		m.append(toolBoxOwnerName);
	}
}
