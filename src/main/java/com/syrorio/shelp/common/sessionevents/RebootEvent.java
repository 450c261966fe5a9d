package com.syrorio.shelp.common.sessionevents;

/**
 * A reboot of the remote machine asked for in the session.
 */
public class RebootEvent extends DetailSessionEvent {

    public RebootEvent(long timestamp) {
        super(timestamp);
    }

    @Override
    public byte getType() {
        // Must equal the code 5 in SessionEvent.fromMessage.
        return 5;
    }

    @Override
    protected String getLabel() {
        return "Reboot";
    }

    @Override
    public String getRootTag() {
        return "RebootEvent";
    }
}
