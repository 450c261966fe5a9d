/*
 * Holds the pending actions for one machine, keeping at most one of each type. Each public setter
 * adds or removes an action and then sets the machine's three flags from the list. removeActions
 * hands over the whole list and clears the machine's queued state.
 */
package com.syrorio.shelp.proxy.queued;

import com.syrorio.shelp.proxy.types.Machine;

import java.util.ArrayList;

import valriza.message.Message;

public class QueuedActionList
{

    private final Machine machine;
    /**
     * null means nothing is queued; addAction creates the list on first use and removeActions sets
     * it back to null.
     */
    private ArrayList<QueuedAction> queuedMachineActions = null;
    private final Object LOCK = new Object();

    public QueuedActionList(Machine machine)
    {
        this.machine = machine;
    }

    public void setMigrateAction(boolean enable, String add, String remove, String publicKeyAuthHash) {
        if(enable)
            addAction(new MigrateQueuedAction(add, remove, publicKeyAuthHash));
        else
            removeActionsOfType(QueuedAction.TYPE_MIGRATE);
        // The flags are recomputed after every change, so the machine's state matches the list
        // even when a remove finds nothing.
        updateMachineBitStore();
    }

    public void setStopAction(boolean stop) {
        if(stop)
            addAction(new StopQueuedAction());
        else
            removeActionsOfType(QueuedAction.TYPE_STOP);
        updateMachineBitStore();
    }

    public void setRunAction(boolean enable, Message item) {
        if(enable)
            addAction(new RunToolQueuedAction(item));
        else
            removeActionsOfType(QueuedAction.TYPE_RUN_TOOL);
        updateMachineBitStore();
    }

    private void updateMachineBitStore() {
        boolean hasMigrate = false;
        boolean hasRun = false;
        boolean hasStop = false;

        synchronized (LOCK)
        {
            if(queuedMachineActions != null)
            for(QueuedAction action : queuedMachineActions)
            {
                if(action.getType() == QueuedAction.TYPE_MIGRATE)
                    hasMigrate = true;
                else if(action.getType() == QueuedAction.TYPE_STOP)
                    hasStop = true;
                else if(action.getType() == QueuedAction.TYPE_RUN_TOOL)
                    hasRun = true;
            }

            // Called while LOCK is still held, so the flags reported match the list as it was
            // scanned.
            machine.setQueuedActionsState(hasMigrate, hasRun, hasStop);
        }
    }

    private void addAction(QueuedAction action)
    {
        synchronized (LOCK)
        {
            if(queuedMachineActions == null)
                queuedMachineActions = new ArrayList<>();
            // The loop runs backwards so that removing by index does not skip the next entry; any
            // older action of the same type is dropped, so enabling twice keeps only the newest.
            for(int i=queuedMachineActions.size()-1;i>=0;i--)
            {
                if(queuedMachineActions.get(i).getType() == action.getType())
                    queuedMachineActions.remove(i);
            }

            queuedMachineActions.add(action);
        }
    }

    private void removeActionsOfType(int type)
    {
        synchronized (LOCK)
        {
            if(queuedMachineActions == null)
                return;

            for(int i=queuedMachineActions.size()-1;i>=0;i--)
            {
                if(queuedMachineActions.get(i).getType() == type)
                    queuedMachineActions.remove(i);
            }
        }
    }

    /**
     * Returns null when nothing was queued; clearAllQueuedActions(true) clears the machine's
     * flags, matching the emptied list.
     */
    public ArrayList<QueuedAction> removeActions() {

        ArrayList<QueuedAction> returnList = queuedMachineActions;
        queuedMachineActions = null;
        machine.clearAllQueuedActions(true);
        return returnList;
    }
}
