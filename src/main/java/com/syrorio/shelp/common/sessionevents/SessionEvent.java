/*
 * Base for all session events: holds the timestamp, writes the header every event shares, and
 * rebuilds events from a message by reading that header and choosing the concrete class by its
 * type byte. Subclasses call super.toMessage and then append their own fields, and their
 * fromMessage reads those fields after the static fromMessage has used up the header.
 * eventsToLogString joins the log lines of a list of events, one per event.
 */
package com.syrorio.shelp.common.sessionevents;

import com.syrorio.shelp.proxy.types.FastXMLInterface;

import java.text.DateFormat;
import java.util.List;

import valriza.message.Message;

@SuppressWarnings("Duplicates")
public abstract class SessionEvent implements FastXMLInterface {
    protected long timestamp;


    public SessionEvent(long timestamp) {
        this.timestamp = timestamp;
    }
    /**
     * A null list gives ""; so does an empty one. One DateFormat is shared by the whole list, and
     * a newline follows each event's output, even when the event writes nothing.
     */
    public static String eventsToLogString(List<SessionEvent> sessionEvents) {
        if (sessionEvents == null)
            return "";
        DateFormat df = DateFormat.getDateTimeInstance();
        StringBuilder builder = new StringBuilder();
        for (SessionEvent event : sessionEvents) {
            event.toLogString(builder, df);
            builder.append("\n");
        }
        return builder.toString();
    }

    public abstract byte getType();

    public abstract void toLogString(StringBuilder builder, DateFormat df);

    public abstract void fromMessage(byte version, Message m);

    /**
     * The element name this event is written under in XML.
     */
    public abstract String getRootTag();
    public Message toMessage() {
        // The type is passed to the Message constructor and also written into the body, because
        // the static fromMessage reads it from the body.
        Message message = new Message(getType());
        // message format version
        message.append((byte) 1);
        message.append(timestamp);
        message.append(getType());
        return message;
    }


    /**
     * Reads the header in the order toMessage wrote it: version, timestamp, type. For example,
     * type 12 builds a ServiceEvent with the timestamp just read, which then reads its own fields.
     */
    public static SessionEvent fromMessage(Message m) {
        byte version = m.getNextByte();
        long timestamp = m.getNextLong();
        byte type = m.getNextByte();
        SessionEvent event;
        if (type == 1)
            event = new FileTransferEvent(timestamp);
        else if (type == 2)
            event = new ToolBoxEvent(timestamp);
        else if (type == 4)
            event = new ChatEvent(timestamp);
        else if (type == 3)
            event = new TerminalEvent(timestamp);
        else if (type == 5)
            event = new RebootEvent(timestamp);
        else if (type == 6)
            event = new RunCommandEvent(timestamp);
        else if (type == 7)
            event = new CADEvent(timestamp);
        else if (type == 8)
            event = new SGServiceEvent(timestamp);
        else if (type == 9)
            event = new DuplicateSessionEvent(timestamp);
        else if (type == 10)
            event = new VNCConnectEvent(timestamp);
        else if (type == 11)
            event = new ProcessEvent(timestamp);
        else if (type == 12)
            event = new ServiceEvent(timestamp);
        else if (type == 13)
            event = new PortForwardEvent(timestamp);
        else if (type == 14)
            event = new TechCommentEvent(timestamp);
        else {
            // An unknown type returns null without reading the rest of the message, so callers
            // must handle null.
            System.out.println("[SessionEvent] Unknown event type (" + type + ")");
            return null;
        }
        // The version is passed on so that subclasses can vary how they parse their fields.
        event.fromMessage(version, m);
        return event;
    }
}
