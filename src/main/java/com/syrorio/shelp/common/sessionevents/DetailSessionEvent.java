package com.syrorio.shelp.common.sessionevents;

import java.text.DateFormat;
import java.util.Date;

import valriza.message.Message;

/**
 * An event that records what happened as a subtype and one line of detail, for the event kinds
 * whose entries are shown as text only.
 */
abstract class DetailSessionEvent extends SessionEvent {
    protected byte subType;
    protected String detail = "";

    DetailSessionEvent(long timestamp) {
        super(timestamp);
    }

    /**
     * The tag the log line starts with, such as "Chat".
     */
    protected abstract String getLabel();

    @Override
    public void toLogString(StringBuilder builder, DateFormat df) {
        builder.append(df.format(new Date(timestamp)));
        builder.append(" [").append(getLabel()).append("] ").append(detail);
    }

    @Override
    public Message toMessage() {
        Message m = super.toMessage();
        m.append(subType);
        m.append(detail);
        return m;
    }

    @Override
    public void fromMessage(byte version, Message m) {
        // Reads in the order toMessage writes: subtype, then detail.
        subType = m.getNextByte();
        detail = m.getNextString();
    }
}
