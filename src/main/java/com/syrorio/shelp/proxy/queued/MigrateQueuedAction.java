/*
 * Asks a monitored machine to migrate by sending one message that holds two nested messages. The
 * first holds the add string, followed by the auth hash when add is not empty. The second holds
 * the remove string.
 */
package com.syrorio.shelp.proxy.queued;

import com.syrorio.shelp.proxy.MachineRegistry;
import com.syrorio.shelp.proxy.ProxyServer;

import valriza.message.Message;

public class MigrateQueuedAction extends QueuedAction {

    private final String add;
    private final String remove;
    private final String publicKeyAuthHash;

    public MigrateQueuedAction(String add, String remove, String publicKeyAuthHash) {
        super(QueuedAction.TYPE_MIGRATE);
        this.add = add;
        this.remove = remove;
        this.publicKeyAuthHash = publicKeyAuthHash;
    }


    @Override
    public void runAction(MachineRegistry machineRegistry, String machineID)
    {
        System.out.println("[QueuedAction] Requesting migrate of "+machineID);
        Message m = new Message(1589706776);

        Message madd = new Message();
        madd.append(add);
        // The hash follows only a non-empty add, so with add = "" the nested message holds just
        // the empty string; a null add throws NullPointerException here.
        if(add.length() > 0)
            madd.append(publicKeyAuthHash);

        Message mremove = new Message();
        mremove.append(remove);

        // The add part goes before the remove part, and the receiver reads them in that order.
        m.append(madd);
        m.append(mremove);

        ProxyServer.INSTANCE.sendMonitoringMessage(machineID, m);
    }
}
