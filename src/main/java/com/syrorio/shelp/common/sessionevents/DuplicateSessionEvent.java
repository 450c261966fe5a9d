package com.syrorio.shelp.common.sessionevents;

/**
 * A second session opened to the same machine.
 */
public class DuplicateSessionEvent extends DetailSessionEvent {

    public DuplicateSessionEvent(long timestamp) {
        super(timestamp);
    }

    @Override
    public byte getType() {
        // Must equal the code 9 in SessionEvent.fromMessage.
        return 9;
    }

    @Override
    protected String getLabel() {
        return "Duplicate Session";
    }

    @Override
    public String getRootTag() {
        return "DuplicateSessionEvent";
    }
}
