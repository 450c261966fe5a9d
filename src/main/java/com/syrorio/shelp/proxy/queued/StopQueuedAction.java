/*
 * Requests an automated stop of the machine through the machine registry.
 */
package com.syrorio.shelp.proxy.queued;

import com.syrorio.shelp.proxy.MachineRegistry;
import com.syrorio.shelp.proxy.config.ServerConfig;

public class StopQueuedAction extends QueuedAction {

    public StopQueuedAction() {
        super(QueuedAction.TYPE_STOP);
    }

    @Override
    public void runAction(MachineRegistry machineRegistry, String machineID)
    {
        System.out.println("[QueuedAction] Requesting stop of "+machineID);
        // ServerConfig is read when the action runs: a true stopButDontRemoveServices selects
        // ACTIVITY_STOP_ONLY, and false selects ACTIVITY_STOP_DISABLE.
        machineRegistry.requestMachineAutomatedActivity(machineID, ServerConfig.get().stopButDontRemoveServices ? "ACTIVITY_STOP_ONLY" : "ACTIVITY_STOP_DISABLE");
    }
}
