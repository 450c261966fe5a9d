package com.syrorio.shelp.tech.access.service;

import com.syrorio.shelp.proxy.types.Machine;
import com.syrorio.shelp.tech.access.model.machine.MachineGroup;
import com.syrorio.shelp.tech.hierarchy.model.TreeNodeFilterProcessor;

/**
 * Told of the progress of an action (stop, update, tool run) carried out machine by machine on
 * the machines of a filter group.
 */
public interface ServiceUIListener
{
	public void startedProcessing(Machine machine);

	/**
	 * The result is the action's result code (an Integer) or its result object.
	 */
	public void endedProcessing(Machine machine, Object result);

	/**
	 * The action is over: the group is taken away.
	 */
	public void finish();

	public void setFilterProcessor(TreeNodeFilterProcessor filterProcessor);

	public void setRoot(MachineGroup group);

	public void removeMachineFromList(Machine machine);
}
