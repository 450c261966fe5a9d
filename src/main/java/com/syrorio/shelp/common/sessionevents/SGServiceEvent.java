package com.syrorio.shelp.common.sessionevents;

/**
 * A change made to the remote access service on the machine.
 */
public class SGServiceEvent extends DetailSessionEvent {

    public SGServiceEvent(long timestamp) {
        super(timestamp);
    }

    @Override
    public byte getType() {
        // Must equal the code 8 in SessionEvent.fromMessage.
        return 8;
    }

    @Override
    protected String getLabel() {
        return "Access Service";
    }

    @Override
    public String getRootTag() {
        return "SGServiceEvent";
    }
}
