/*
 * Base for remote-machine records: subclasses supply the OS summary used by toString and filter
 * matching, and the version byte is read on load while writing always emits 20.
 */
package com.syrorio.shelp.proxy.types;

import valriza.message.Message;

public abstract class AbstractMachine extends VersionType implements FastXMLInterface
{
	public abstract Message toMessage();
	
	protected void fromMessage(Message m) 
	{
		version = m.getNextByte();
	}

	protected void toMessage(Message m) 
	{
		m.append((byte)20);
	}
	
	public abstract String getOsSummary();
	
	public String toString()
	{
		return getOsSummary();
	}

	public boolean matchesFilter(String filter) 
	{
		// Only the summary is lowercased, so the filter must already be lowercase to match.
		return getOsSummary().toLowerCase().contains(filter);
	}
}
