/*
 * Selects only the machines in a list supplied by the caller, and removeMachine shrinks that list,
 * so the selection narrows as machines are dropped. The constructor registers the filter with the
 * given listener, which getServiceUIListener returns. It carries the RUNTOOL tag and writes no
 * XML.
 */
package com.syrorio.shelp.tech.access.model.machine.filters;

import com.syrorio.shelp.common.toolbox.ToolBoxItem;
import com.syrorio.shelp.proxy.techclient.TechClient;
import com.syrorio.shelp.proxy.types.Machine;
import com.syrorio.shelp.tech.access.model.machine.MachineGroup;
import com.syrorio.shelp.tech.access.service.ServiceUIListener;
import com.syrorio.shelp.tech.hierarchy.model.TreeNodeFilterProcessor;

import java.util.ArrayList;
import java.util.List;

public class RunToolMachineFilter extends
		TreeNodeFilterProcessor<MachineGroup, Machine> {

	private MachineGroup rootGroup;
	/**
	 * This is the caller's list itself, not a copy, so removals made here and through the caller's
	 * own reference to it are seen by both.
	 */
	private List<Machine> machinesToUpdate;
	private ServiceUIListener listener;

	public RunToolMachineFilter(TechClient client,
			ArrayList<Machine> machines, MachineGroup rootGroup,
			ServiceUIListener listener, ToolBoxItem item) {
		machinesToUpdate = machines;
		this.rootGroup = rootGroup;
		this.listener = listener;
		// Registration is the last step of construction, so the listener receives a filter whose
		// list and root are already set.
		listener.setFilterProcessor(this);		
	}

	@Override
	public void setRoot(MachineGroup root) {
		this.rootGroup = root;		
	}

	public ServiceUIListener getServiceUIListener() {
		return listener;
	}
	
	public void removeMachine(Machine machine) {
		// List.remove drops only the first entry equal to the machine; a machine not in the list
		// leaves it unchanged.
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
		return "RUNTOOL";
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
