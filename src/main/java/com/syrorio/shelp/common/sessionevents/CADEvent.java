package com.syrorio.shelp.common.sessionevents;

/**
 * Ctrl-Alt-Del sent to the remote machine.
 */
public class CADEvent extends DetailSessionEvent {

    public CADEvent(long timestamp) {
        super(timestamp);
    }

    @Override
    public byte getType() {
        // Must equal the code 7 in SessionEvent.fromMessage.
        return 7;
    }

    @Override
    protected String getLabel() {
        return "Ctrl-Alt-Del";
    }

    @Override
    public String getRootTag() {
        return "CADEvent";
    }
}
