package com.syrorio.shelp.proxy.types.alertlocs;

import com.syrorio.shelp.common.Language;
import com.syrorio.shelp.proxy.types.AlertLocation;
import com.syrorio.shelp.proxy.types.Machine;
import com.syrorio.shelp.proxy.types.interfaces.MachineRegistryInterface;

import java.util.ArrayList;

/**
 * Alert location covering every machine offered to it.
 */
public class AllMachinesAloc extends AlertLocation {

	//identifier of this alert location type
	public static final Object ID = "AllMachinesAloc";

	@Override
	public boolean isServerLocated() {
		return false;
	}

	@Override
	public String[] getTargetMachines(MachineRegistryInterface macreg, ArrayList<Machine> allMachines, long round) {
		String[] ids = new String[allMachines.size()];
		for (int i = 0; i < ids.length; i++) {
			ids[i] = allMachines.get(i).getMachineID();
		}
		return ids;
	}

	@Override
	public String getMachineSummary() {
		return Language.get("ALL_MACHINES");
	}
}
