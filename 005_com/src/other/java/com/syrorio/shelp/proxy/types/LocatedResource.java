/*
 * Adds an AlertLocation to the resource container's serialisation. The location is written as its
 * own sub-message after the parent's fields, and the append section nests the parent's append
 * message first. Reads mirror the writes, and fromMessageAppend skips the parent's part when the
 * section is empty.
 */
package com.syrorio.shelp.proxy.types;

import com.syrorio.shelp.proxy.types.alerts.ResourceSerialisationMetadata;
import com.syrorio.shelp.proxy.types.alerts.ResourceSerialiser;

import valriza.message.Message;

public abstract class LocatedResource extends ActionableResourceContainer {

    protected AlertLocation aloc;

    public LocatedResource(AlertLocation aloc) {
        this.aloc = aloc;
    }

    @Override
    public void fromMessage(byte version, Message m) {
        super.fromMessage(version, m);

        //  Add the aloc information.
        aloc = ResourceSerialiser.alocFromMessage(m.getNextMessage());

    }

    @Override
    public void toMessage(Message m, ResourceSerialisationMetadata metadata) {
        super.toMessage(m, metadata);

        //  Add the aloc information.
        m.append(ResourceSerialiser.alocToMessage(aloc));

    }

    @Override
    protected Message toMessageAppend() {
        Message m = new Message();

        //  Append this class' attributes to the parent's.
        Message parent = super.toMessageAppend();
        m.append(parent);

        return m;
    }

    @Override
    protected void fromMessageAppend(Message m) {

        // LocatedAlert passes this method its own first nested message and reads its severity
        // after that message.
        if (m.hasNext()) {
            //  Get the parent's attributes.
            Message parentMessage = m.getNextMessage();
            super.fromMessageAppend(parentMessage);
        }

    }

}
