/*
 * Starts an update action on a list of machines when constructed and selects the machines still in
 * that list, which removeMachine shrinks. The constructor registers the filter with the listener
 * first. It then wraps a snapshot array of the machines, the client and the listener in an
 * UpdateSGServiceUI and calls startAction, so the listener already holds the filter when the
 * action begins. getUi returns that UI, and the tag is UPDATE.
 */
package com.syrorio.shelp.tech.access.model.machine.filters;

import com.syrorio.shelp.proxy.techclient.TechClient;
import com.syrorio.shelp.proxy.types.Machine;
import com.syrorio.shelp.tech.access.model.machine.MachineGroup;
import com.syrorio.shelp.tech.access.service.ServiceUIListener;
import com.syrorio.shelp.tech.access.service.UpdateSGServiceUI;
import com.syrorio.shelp.tech.hierarchy.model.TreeNodeFilterProcessor;

import java.util.ArrayList;
import java.util.List;

public class UpdateMachineFilter extends
		TreeNodeFilterProcessor<MachineGroup, Machine> {

	private MachineGroup rootGroup;
	private List<Machine> machinesToUpdate;
	private UpdateSGServiceUI ui;

	public UpdateSGServiceUI getUi() {
		return ui;
	}

	public UpdateMachineFilter(TechClient client, ArrayList<Machine> machines, MachineGroup rootGroup, ServiceUIListener listener) {
		machinesToUpdate = machines;
		this.rootGroup = rootGroup;
		listener.setFilterProcessor(this);		
		// The array is copied from the list now, so removeMachine changes what includes accepts
		// but not the array the UI holds.
		ui = new UpdateSGServiceUI(client, machines.toArray(new Machine[0]), listener);	
		ui.startAction();
	}

	@Override
	public void setRoot(MachineGroup rootGroup) {
		this.rootGroup = rootGroup;				
	}
	
	public void removeMachine(Machine machine) {
		// Only the first entry equal to the machine is dropped. The caller's list is this same
		// object, so it shrinks too.
		machinesToUpdate.remove(machine);
	}

	@Override
	public boolean includes(Machine machine) {
		return machinesToUpdate.contains(machine);
	}

	@Override
	public MachineGroup getRoot() {
		return rootGroup;
	}

	@Override
	public String getMetadata() {
		return "UPDATE";
	}

	@Override
	public void saveToXML(StringBuffer xml) {
		
	}

	@Override
	public boolean removeIfEmpty() {
		return true;
	}

	@Override
	public String getXMLIdentifier() {
		return null;
	}

}
