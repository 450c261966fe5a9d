package com.syrorio.shelp.proxy.types.alertlocs;

import com.syrorio.shelp.common.Language;
import com.syrorio.shelp.proxy.types.AlertLocation;
import com.syrorio.shelp.proxy.types.Machine;
import com.syrorio.shelp.proxy.types.interfaces.MachineRegistryInterface;

import java.util.ArrayList;

/**
 * Alert location for alerts the server checks itself; no machine is targeted.
 */
public class ServerSideAloc extends AlertLocation {

	//identifier of this alert location type
	public static final Object ID = "ServerSideAloc";

	@Override
	public boolean isServerLocated() {
		return true;
	}

	@Override
	public String[] getTargetMachines(MachineRegistryInterface macreg, ArrayList<Machine> allMachines, long round) {
		return new String[0];
	}

	@Override
	public String getMachineSummary() {
		return Language.get("SERVER");
	}
}
