/*
 * Puts every machine with at least one active session into the group it was given, which
 * MachineTreeModel sets to its active-sessions group. It writes nothing to XML, has no XML
 * identifier and asks to be removed when empty.
 */
package com.syrorio.shelp.tech.access.model.machine.filters;

import com.syrorio.shelp.proxy.types.Machine;
import com.syrorio.shelp.tech.access.model.machine.MachineGroup;
import com.syrorio.shelp.tech.hierarchy.model.TreeNodeFilterProcessor;

public class ConnectedMachineFilter extends TreeNodeFilterProcessor<MachineGroup,Machine>
{
	private MachineGroup rootGroup;

	public ConnectedMachineFilter(MachineGroup rootGroup)
	{
		this.rootGroup = rootGroup;
	}

	@Override
	public boolean includes(Machine machine)
	{
		// A count of zero or below excludes the machine, so membership follows the session counts
		// kept on each Machine.
		return machine.getActiveSessionCount()>0;
	}

	@Override
	public MachineGroup getRoot()
	{
		return rootGroup;
	}

	@Override
	public String getMetadata()
	{
		return "CONNECTED";
	}

	@Override
	public void setRoot(MachineGroup rootGroup)
	{
		this.rootGroup = rootGroup;
	}

	@Override
	public void saveToXML(StringBuffer xml)
	{
		
	}

	@Override
	public boolean removeIfEmpty()
	{
		return true;
	}

	@Override
	public String getXMLIdentifier()
	{
		return null;
	}
}
