/*
 * Sends a stored toolbox item message to a machine, wrapped under the same fixed message code that
 * RunToolTarget uses for an alert-triggered run.
 */
package com.syrorio.shelp.proxy.queued;

import com.syrorio.shelp.proxy.MachineRegistry;
import com.syrorio.shelp.proxy.ProxyServer;

import valriza.message.Message;

public class RunToolQueuedAction extends QueuedAction {

    private final Message item;

    public RunToolQueuedAction(Message itemMessage) {
        super(QueuedAction.TYPE_RUN_TOOL);
        this.item = itemMessage;
    }


    @Override
    public void runAction(MachineRegistry machineRegistry, String machineID)
    {
        System.out.println("[QueuedAction] Requesting tool run on "+machineID);

        Message mproxy = new Message(1589727253);
        mproxy.append(item);

        ProxyServer.INSTANCE.sendMonitoringMessage(machineID, mproxy);
    }
}
