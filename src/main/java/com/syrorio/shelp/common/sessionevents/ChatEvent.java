package com.syrorio.shelp.common.sessionevents;

/**
 * A chat message in the session.
 */
public class ChatEvent extends DetailSessionEvent {

    public ChatEvent(long timestamp) {
        super(timestamp);
    }

    @Override
    public byte getType() {
        // Must equal the code 4 in SessionEvent.fromMessage.
        return 4;
    }

    @Override
    protected String getLabel() {
        return "Chat";
    }

    @Override
    public String getRootTag() {
        return "ChatEvent";
    }
}
