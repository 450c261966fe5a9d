/*
 * Extends the generic machine-tree listener with two callbacks reporting sessions added to or
 * removed from a machine, each passing the machine, its parent group and the affected sessions.
 */
package com.syrorio.shelp.tech.access.model.machine;

import com.syrorio.shelp.proxy.types.AbstractSession;
import com.syrorio.shelp.proxy.types.Machine;
import com.syrorio.shelp.tech.hierarchy.model.AbstractModelChangeListener;

/**
 * Ties the generic model listener to machine groups and machines.
 */
public interface MachineModelChangeListener extends AbstractModelChangeListener<MachineGroup, Machine>
{
	public void sessionsAdded(MachineGroup parentGroup, Machine machine, AbstractSession[] addedSessions);

	public void sessionsRemoved(MachineGroup parentGroup, Machine machine, AbstractSession[] removedSessions);
}
