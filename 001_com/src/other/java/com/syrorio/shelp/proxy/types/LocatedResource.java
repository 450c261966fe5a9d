/*
 * Adds an alert location to ActionableResourceContainer and extends its message format, with the
 * location following the superclass fields as its own sub-message.
 */
package com.syrorio.shelp.proxy.types;

import com.syrorio.shelp.proxy.types.alerts.ResourceSerialisationMetadata;
import com.syrorio.shelp.proxy.types.alerts.ResourceSerialiser;

import valriza.message.Message;

/**
 * A super-class that represents actionable resources that have an alert location.
 *
 */
public abstract class LocatedResource extends ActionableResourceContainer {

    protected AlertLocation aloc;

    public LocatedResource(AlertLocation aloc) {
        this.aloc = aloc;
    }

    public AlertLocation getLocation() {
        return aloc;
    }

    @Override
    public void fromMessage(byte version, Message m) {
        super.fromMessage(version, m);
        aloc = ResourceSerialiser.alocFromMessage(m.getNextMessage());
    }

    @Override
    public void toMessage(Message m, ResourceSerialisationMetadata metadata) {
        super.toMessage(m, metadata);
        m.append(ResourceSerialiser.alocToMessage(aloc));
    }

    /**
     * The appended data wraps the superclass's appended message in a new message, which gives
     * subclasses a nested slot to add to after it.
     */
    protected Message toMessageAppend() {
        Message m = new Message();
        Message parent = super.toMessageAppend();
        m.append(parent);
        return m;
    }

    /**
     * A missing nested message is skipped, so the superclass's appended fields keep their current
     * values.
     */
    protected void fromMessageAppend(Message m) {
        if (m.hasNext()) {
            Message parentMessage = m.getNextMessage();
            super.fromMessageAppend(parentMessage);
        }
    }
}
