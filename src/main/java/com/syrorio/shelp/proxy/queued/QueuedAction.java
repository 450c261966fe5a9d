/*
 * Base type for a deferred machine action. It carries one of three type codes, and
 * QueuedActionList keeps at most one action of each type per machine.
 */
package com.syrorio.shelp.proxy.queued;

import com.syrorio.shelp.proxy.MachineRegistry;

public abstract class QueuedAction {

    public static final int TYPE_STOP = 0;
    public static final int TYPE_RUN_TOOL = 1;
    public static final int TYPE_MIGRATE = 2;

    private int type;

    public QueuedAction(int type)
    {
        this.type = type;
    }

    public int getType()
    {
        return type;
    }

    public abstract void runAction(MachineRegistry machineRegistry, String machineID);
}
