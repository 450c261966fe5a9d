/*
 * Abstract base that adds an AlertLocation to ActionableResourceContainer. Its serialisation
 * writes the container's fields first and then the location as a sub-message; fromMessage reads
 * them back in that same order. Each subclass defines what setLocation does besides storing the
 * location.
 */
package com.syrorio.shelp.proxy.types;

import com.syrorio.shelp.proxy.alerts.AlertRegistryAPI;
import com.syrorio.shelp.proxy.types.alerts.ResourceSerialiser;

import utils.message.Message;

public abstract class LocatedResource extends ActionableResourceContainer {

    protected AlertLocation aloc;

    public LocatedResource(AlertLocation aloc) {
        this.aloc = aloc;
    }

    public abstract void setLocation(AlertLocation loc, AlertRegistryAPI reg);

    public AlertLocation getLocation() {
        return this.aloc;
    }

    public void fromMessage(byte version, Message m) {
        super.fromMessage(version, m);

        aloc = ResourceSerialiser.alocFromMessage(m.getNextMessage());
    }

    public void toMessage(Message m) {
        super.toMessage(m);

        m.append(ResourceSerialiser.alocToMessage(aloc));
    }

    protected Message toMessageAppend() {
        Message m = new Message();

        Message parent = super.toMessageAppend();
        m.append(parent);

        return m;
    }

    /**
     * A missing block is tolerated, so messages without appended data still read.
     */
    protected void fromMessageAppend(Message m) {
        if (m.hasNext()) {
            Message parentMessage = m.getNextMessage();
            super.fromMessageAppend(parentMessage);
        }
    }

}
