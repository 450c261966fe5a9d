/*
 * Selects the machines whose active session count is above zero, under a root group that setRoot
 * can replace. It carries the CONNECTED tag as metadata, writes no XML, has a null XML identifier
 * and answers true to removeIfEmpty.
 */
package com.syrorio.shelp.tech.access.model.machine.filters;

import com.syrorio.shelp.proxy.types.Machine;
import com.syrorio.shelp.tech.access.model.machine.MachineGroup;
import com.syrorio.shelp.tech.hierarchy.model.TreeNodeFilterProcessor;

public class ConnectedMachineFilter extends TreeNodeFilterProcessor<MachineGroup, Machine> {

	private MachineGroup rootGroup;

	public ConnectedMachineFilter(MachineGroup rootGroup) {
		this.rootGroup = rootGroup;
	}

	@Override
	public boolean includes(Machine machine) {
		// A count of zero or any negative value leaves the machine out.
		return machine.getActiveSessionCount_ClientOnly() > 0;
	}

	@Override
	public MachineGroup getRoot() {
		return rootGroup;
	}

	@Override
	public String getMetadata() {
		return "CONNECTED";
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
		return true;
	}

	@Override
	public String getXMLIdentifier() {
		return null;
	}
}
