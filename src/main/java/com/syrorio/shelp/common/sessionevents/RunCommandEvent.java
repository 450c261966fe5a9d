package com.syrorio.shelp.common.sessionevents;

/**
 * A command run on the remote machine.
 */
public class RunCommandEvent extends DetailSessionEvent {

    public RunCommandEvent(long timestamp) {
        super(timestamp);
    }

    @Override
    public byte getType() {
        // Must equal the code 6 in SessionEvent.fromMessage.
        return 6;
    }

    @Override
    protected String getLabel() {
        return "Run Command";
    }

    @Override
    public String getRootTag() {
        return "RunCommandEvent";
    }
}
