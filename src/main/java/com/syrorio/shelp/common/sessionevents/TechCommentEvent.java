/*
 * Records a technician's comment text as a session event with type code 14. The subtype and
 * comment are written after the shared header and read back in the same order. toLogString writes
 * nothing, so in eventsToLogString output this event appears only as an empty line.
 */
package com.syrorio.shelp.common.sessionevents;

import java.text.DateFormat;

import valriza.message.Message;

public class TechCommentEvent extends SessionEvent {
    private byte subType;
    private String comments;


    public TechCommentEvent(byte subType) {
        this(System.currentTimeMillis());
        this.subType = subType;
    }

    public TechCommentEvent(long timestamp) {
        super(timestamp);
    }

    @Override
    public byte getType() {
        return 14;
    }

    @Override
    public void toLogString(StringBuilder builder, DateFormat df) { }

    public static TechCommentEvent createEvent(String comments) {
        // The event is stamped with the current time and always gets the CREATE_EVENT subtype.
        TechCommentEvent event = new TechCommentEvent(SubTypes.CREATE_EVENT);
        event.comments = comments;
        return event;
    }

    @Override
    public Message toMessage() {
        Message m = super.toMessage();
        m.append(subType);
        m.append(comments);
        return m;
    }

    @Override
    public void fromMessage(byte version, Message m) {
        subType = m.getNextByte();
        comments = m.getNextString();
    }

    public class SubTypes {
        public static final byte CREATE_EVENT = 1;
    }

    @Override
    public String getRootTag() {
        // The XML root tag differs from the class name.
        return "CommentsEvent";
    }
}
