/*
 * Gives each MachineModelChangeListener callback an empty body, so a listener can extend this
 * class and override only the events it cares about.
 */
package com.syrorio.shelp.tech.access.model.machine;

import com.syrorio.shelp.proxy.types.AbstractSession;
import com.syrorio.shelp.proxy.types.Machine;

public class MachineModelChangeAdapter implements MachineModelChangeListener
{
	@Override
	public void groupsRemoved(MachineGroup parentGroup,MachineGroup[] removedChildren,int[] removedIndices)
	{

	}

	@Override
	public void groupsAdded(MachineGroup parentGroup,MachineGroup[] insertedChildren,int[] insertedIndices)
	{

	}

	@Override
	public void groupsChanged(MachineGroup parentGroup,MachineGroup[] insertedChildren,int[] insertedIndices)
	{

	}

	/**
	 * When only sessions change, MachineTreeModel calls this with null inserted and removed
	 * arrays, one updated machine, and a MachineChanges whose activeSessionCount is +1 or -1.
	 */
	@Override
	public void machinesChanged(MachineGroup parent,Machine[] inserted,Machine[] removed,Machine[] updated,Machine.MachineChanges updateResults)
	{

	}

	@Override
	public void sessionsAdded(MachineGroup parentGroup,Machine machine,AbstractSession[] addedSessions)
	{

	}

	@Override
	public void sessionsRemoved(MachineGroup parentGroup,Machine machine,AbstractSession[] removedSessions)
	{

	}

	@Override
	public void filterProcessorChanged()
	{

	}

}
