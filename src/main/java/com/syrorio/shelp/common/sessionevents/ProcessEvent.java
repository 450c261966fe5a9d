package com.syrorio.shelp.common.sessionevents;

/**
 * A process started or ended on the remote machine.
 */
public class ProcessEvent extends DetailSessionEvent {

    public ProcessEvent(long timestamp) {
        super(timestamp);
    }

    @Override
    public byte getType() {
        // Must equal the code 11 in SessionEvent.fromMessage.
        return 11;
    }

    @Override
    protected String getLabel() {
        return "Process";
    }

    @Override
    public String getRootTag() {
        return "ProcessEvent";
    }
}
