/*
 * Interface that alert allocation code uses to push alert sets, state updates, structure resets
 * and clock resets to machines by agent ID. It also reads and resets per-machine alert
 * modification times and gives access to the machine and alert registries.
 */
package com.syrorio.shelp.proxy.types;

import com.syrorio.shelp.proxy.alerts.AlertRegistry;
import com.syrorio.shelp.proxy.types.interfaces.MachineRegistryInterface;

import java.util.ArrayList;

public interface AlertAllocationListener {

	public abstract void resetAlertModtimeForMachine(String identity);
	public abstract long getAlertModtimeForMachine(String identity);
	public abstract void pushAlertsToMachine(String agentID,
			boolean isFullUpdate, long modtime, long ar_clock,
			ArrayList<Alert> alerts);
	public abstract MachineRegistryInterface getMachineRegistry();
	public abstract AlertRegistry getAlertRegistry();
	public abstract void pushUpdatedAlertState(LocatedAlert updated);
	public abstract void pushUpdatedMachineAlertState(String agentID);
	public abstract void pushAlertStructureReset(String agentID, ArrayList<Alert> alerts);
	public abstract void pushAlertClockResetForceFullUpdate(String agentID);
	public abstract void notifyMachineAlertStateChanged(MachineInfo machine);
}
