/*
 * Selects the machines whose isAvailable flag is true, under a replaceable root group, with the
 * ONLINE tag. Like the other status filters, it writes no XML and returns a null XML identifier.
 */
package com.syrorio.shelp.tech.access.model.machine.filters;

import com.syrorio.shelp.proxy.types.Machine;
import com.syrorio.shelp.tech.access.model.machine.MachineGroup;
import com.syrorio.shelp.tech.hierarchy.model.TreeNodeFilterProcessor;

public class OnlineMachineFilter extends
		TreeNodeFilterProcessor<MachineGroup, Machine> {

	private MachineGroup rootGroup;

	public OnlineMachineFilter(MachineGroup rootGroup) {
		this.rootGroup = rootGroup;
	}

	@Override
	public boolean includes(Machine machine) {
		return machine.isAvailable();
	}

	@Override
	public MachineGroup getRoot() {
		return rootGroup;
	}

	@Override
	public String getMetadata() {
		return "ONLINE";
	}

	@Override
	public void setRoot(MachineGroup rootGroup) {
		this.rootGroup = rootGroup;
	}

	@Override
	public void saveToXML(StringBuffer xml) {
		
	}

	@Override
	public boolean removeIfEmpty() {
		// Every filter in this package answers true here except TextMachineFilter, which answers
		// false.
		return true;
	}

	@Override
	public String getXMLIdentifier() {
		return null;
	}

}
