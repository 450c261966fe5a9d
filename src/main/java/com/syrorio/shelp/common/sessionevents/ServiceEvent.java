/*
 * Records a start, stop or remove action on one or more services as a session event, keeping the
 * action as a subtype byte and the services' names in the order given. Each factory method sets
 * the subtype and copies the name of every service passed. toMessage appends the subtype and then
 * the names as a string array after the shared header, and fromMessage reads them back in that
 * same order. toLogString writes a timestamped line whose wording is singular or plural depending
 * on how many names there are.
 */
package com.syrorio.shelp.common.sessionevents;

import com.syrorio.shelp.common.types.diagnostics.Service;

import java.text.DateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;

import valriza.message.Message;

public class ServiceEvent extends SessionEvent {
    /**
     * Holds one of the SubTypes values; it stays 0 on an event made through the timestamp
     * constructor until fromMessage fills it, and with 0 toLogString writes only the timestamp and
     * tag.
     */
    private byte subType;
    private final ArrayList<String> serviceNames = new ArrayList<>();

    /**
     * Delegates first so the event is stamped with the current time; the call to this(...) must be
     * the first statement, so the subtype is set afterwards.
     */
    public ServiceEvent(byte subType) {
        this(System.currentTimeMillis());
        this.subType = subType;
    }

    public ServiceEvent(long timestamp) {
        super(timestamp);
    }

    @Override
    public byte getType() {
        // SessionEvent.fromMessage maps type 12 back to ServiceEvent, so the two values must
        // change together.
        return 12;
    }

    @Override
    public void toLogString(StringBuilder builder, DateFormat df) {
        builder.append(df.format(new Date(timestamp)));
        builder.append(" [Service]");
        switch (subType) {
            case SubTypes.START:
                // Only exactly one name gets the singular wording; an empty list takes the plural
                // branch and ends right after "names".
                if (serviceNames.size() == 1)
                    builder.append(" (Start) Starting service with name ");
                else
                    builder.append(" (Start) Starting services with names ");
                appendServiceNames(builder);
                break;
            case SubTypes.STOP:
                if (serviceNames.size() == 1)
                    builder.append(" (Stop) Stopping service with name ");
                else
                    builder.append(" (Stop) Stopping services with names ");
                appendServiceNames(builder);
                break;
            case SubTypes.REMOVE:
                if (serviceNames.size() == 1)
                    builder.append(" (Remove) Removing service with name ");
                else
                    builder.append(" (Remove) Removing services with names ");
                appendServiceNames(builder);
                break;
        }
    }

    private void appendServiceNames(StringBuilder builder) {
        // Names are quoted and comma-separated, so "a" and "b" become 'a', 'b'.
        for (int i=0; i<serviceNames.size(); i++) {
            if (i > 0)
                builder.append(", ");
            builder.append("'").append(serviceNames.get(i)).append("'");
        }
    }

    public static ServiceEvent createStartEvent(Service ... services) {
        ServiceEvent event = new ServiceEvent(SubTypes.START);
        for (Service service : services)
            event.serviceNames.add(service.name);
        return event;
    }

    public static ServiceEvent createStopEvent(Service ... services) {
        ServiceEvent event = new ServiceEvent(SubTypes.STOP);
        for (Service service : services)
            event.serviceNames.add(service.name);
        return event;
    }

    public static ServiceEvent createRemoveEvent(Service ... services) {
        ServiceEvent event = new ServiceEvent(SubTypes.REMOVE);
        for (Service service : services)
            event.serviceNames.add(service.name);
        return event;
    }

    @Override
    public Message toMessage() {
        Message m = super.toMessage();
        // Field order here must match the reads in fromMessage: subtype byte first, then the name
        // array.
        m.append(subType);
        m.append(serviceNames.toArray(new String[0]));
        return m;
    }

    @Override
    public void fromMessage(byte version, Message m) {
        subType = m.getNextByte();
        // Names are added to the existing list rather than replacing it; on an event fresh from
        // the timestamp constructor the list is empty.
        Collections.addAll(serviceNames, m.getNextStringArray());
    }

    /**
     * These values are the cases in toLogString; any other byte produces no action text.
     */
    public class SubTypes {
        public static final byte START = 1;
        public static final byte STOP = 2;
        public static final byte REMOVE = 3;
    }

    @Override
    public String getRootTag() {
        return "ServiceEvent";
    }
}
