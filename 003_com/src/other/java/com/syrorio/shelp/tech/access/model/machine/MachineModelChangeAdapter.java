/*
 * Gives each listener callback shown here an empty body, so a subclass can extend this class and
 * override only the model-change notifications it needs while every other event is quietly
 * ignored.
 */
package com.syrorio.shelp.tech.access.model.machine;

import com.syrorio.shelp.proxy.types.Machine;

public class MachineModelChangeAdapter implements MachineModelChangeListener
{

	public void groupsRemoved(MachineGroup parentGroup,
			MachineGroup[] removedChildren, int[] removedIndices)
	{
	}

	public void groupsAdded(MachineGroup parentGroup,
			MachineGroup[] insertedChildren, int[] insertedIndices)
	{
	}
	
	@Override
	public void machinesChanged( MachineGroup parent, Machine[] inserted, Machine[] removed, Machine[] updated, Machine.MachineChanges updateResults )
	{
	}

	@Override
	public void filterProcessorChanged()
	{
	}

	public void groupsChanged(MachineGroup parentGroup,
			MachineGroup[] insertedChildren, int[] insertedIndices)
	{
	}
}
