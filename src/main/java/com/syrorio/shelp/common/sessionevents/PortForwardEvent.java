package com.syrorio.shelp.common.sessionevents;

/**
 * A port forwarded through the session.
 */
public class PortForwardEvent extends DetailSessionEvent {

    public PortForwardEvent(long timestamp) {
        super(timestamp);
    }

    @Override
    public byte getType() {
        // Must equal the code 13 in SessionEvent.fromMessage.
        return 13;
    }

    @Override
    protected String getLabel() {
        return "Port Forward";
    }

    @Override
    public String getRootTag() {
        return "PortForwardEvent";
    }
}
