/*
 * Runs the actions taken from a machine's queue on a shared thread pool, so the caller is not
 * blocked.
 */
package com.syrorio.shelp.proxy.queued;

import com.syrorio.shelp.proxy.MachineRegistry;

import java.util.ArrayList;

import utils.progtools.OnDemandThreadPool;

public class QueuedActionRunner
{

    private final MachineRegistry machineRegistry;
    private OnDemandThreadPool odp = new OnDemandThreadPool("QueuedActionRunnerPool", 50, -1, 5);

    public QueuedActionRunner(MachineRegistry machineRegistry)
    {
        this.machineRegistry = machineRegistry;
    }

    public void run(final String machineID, final ArrayList<QueuedAction> actions)
    {
        odp.runAsync(new Runnable() {
            @Override
            public void run() {

                // All actions run one after another in a single pooled task, in list order. A
                // runtime exception from one action stops the remaining ones and skips the log
                // line below.
                for(QueuedAction action : actions)
                {
                    action.runAction(machineRegistry, machineID);
                }

                System.out.println("[QueuedActionRunner] Run "+actions.size()+" actions on "+machineID);
            }
        });
    }


}
