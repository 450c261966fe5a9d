/*
 * Starts a stop action on a list of machines as soon as it is constructed, then selects exactly
 * the machines in that list. The constructor wraps the machines, the client and the listener in a
 * StopSGServiceUI and calls startAction before returning, so creating the filter has that side
 * effect. getUi returns that UI. The tag is STOP, and no XML is written.
 */
package com.syrorio.shelp.tech.access.model.machine.filters;

import com.syrorio.shelp.proxy.techclient.TechClient;
import com.syrorio.shelp.proxy.types.Machine;
import com.syrorio.shelp.tech.access.model.machine.MachineGroup;
import com.syrorio.shelp.tech.access.service.ServiceUIListener;
import com.syrorio.shelp.tech.access.service.StopSGServiceUI;
import com.syrorio.shelp.tech.hierarchy.model.TreeNodeFilterProcessor;

import java.util.ArrayList;

public class StopMachineFilter extends
		TreeNodeFilterProcessor<MachineGroup, Machine> {

	private MachineGroup rootGroup;
	private ArrayList<Machine> machinesToStop;
	private StopSGServiceUI ui;

	public StopSGServiceUI getUi() {
		return ui;
	}

	public StopMachineFilter(TechClient client,
			ArrayList<Machine> machines, MachineGroup rootGroup, ServiceUIListener listener) {
		machinesToStop = machines;
		this.rootGroup = rootGroup;
		// toArray takes a snapshot of the list now, while machinesToStop keeps the list itself, so
		// later changes to the list affect includes but not the array given to the UI.
		ui = new StopSGServiceUI(client, machines.toArray(new Machine[0]), listener);
		// startAction runs inside the constructor, so the action begins before the caller receives
		// the filter.
		ui.startAction();
	}

	@Override
	public boolean includes(Machine machine) {
		// contains compares by equals, so a machine counts only if it equals an entry of the list
		// given at construction.
		return machinesToStop.contains(machine);
	}

	@Override
	public MachineGroup getRoot() {
		return rootGroup;
	}

	@Override
	public String getMetadata() {
		return "STOP";
	}

	@Override
	public void setRoot(MachineGroup root) {
		rootGroup = root;		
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
