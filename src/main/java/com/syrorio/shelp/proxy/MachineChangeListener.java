package com.syrorio.shelp.proxy;

import com.syrorio.shelp.proxy.types.AccessSession;
import com.syrorio.shelp.proxy.types.Machine;

/**
 * Receives the machine and session events that MachineChange forwards.
 */
public interface MachineChangeListener {

	public void notifyMachineDataChanged(String id);

	public void notifyBasicFilterableInfoChanged(String id);

	public void notifyOnline(String id, Machine machine);

	public void notifyOffline(String id, Machine machine);

	public void notifySessionAdded(String id, AccessSession session);

	public void notifySessionRemoved(String id, AccessSession session);
}
