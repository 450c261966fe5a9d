package com.syrorio.shelp.common.sessionevents;

/**
 * A file sent to or fetched from the remote machine.
 */
public class FileTransferEvent extends DetailSessionEvent {

    public FileTransferEvent(long timestamp) {
        super(timestamp);
    }

    @Override
    public byte getType() {
        // Must equal the code 1 in SessionEvent.fromMessage.
        return 1;
    }

    @Override
    protected String getLabel() {
        return "File Transfer";
    }

    @Override
    public String getRootTag() {
        return "FileTransferEvent";
    }
}
