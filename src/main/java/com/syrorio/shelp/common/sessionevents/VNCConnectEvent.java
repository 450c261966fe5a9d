/*
 * Records that a VNC connection was started to a host and port, as a session event with type code
 * 10. The hostname and port are kept as strings and written after the subtype and the shared
 * header, then read back in the same order. toLogString renders them as host:port.
 */
package com.syrorio.shelp.common.sessionevents;

import java.text.DateFormat;
import java.util.Date;

import valriza.message.Message;

public class VNCConnectEvent extends SessionEvent {
    private byte subType;
    private String hostname;
    /**
     * The port is kept as text and appended exactly as given.
     */
    private String port;


    public VNCConnectEvent(byte subType) {
        this(System.currentTimeMillis());
        this.subType = subType;
    }

    public VNCConnectEvent(long timestamp) {
        super(timestamp);
    }

    @Override
    public byte getType() {
        return 10;
    }

    @Override
    public void toLogString(StringBuilder builder, DateFormat df) {
        builder.append(df.format(new Date(timestamp)));
        // The subtype is not checked; hostname "h" and port "5900" log as "... to h:5900".
        builder.append(" [VNC] Initiated a VNC connection to ").append(hostname).append(":").append(port);
    }

    public static VNCConnectEvent createEvent(String hostname, String port) {
        VNCConnectEvent event = new VNCConnectEvent(SubTypes.CREATE_EVENT);
        event.hostname = hostname;
        event.port = port;
        return event;
    }

    @Override
    public Message toMessage() {
        Message m = super.toMessage();
        m.append(subType);
        m.append(hostname);
        // This order must match fromMessage: subtype, hostname, then port.
        m.append(port);
        return m;
    }

    @Override
    public void fromMessage(byte version, Message m) {
        subType = m.getNextByte();
        hostname = m.getNextString();
        port = m.getNextString();
    }

    public class SubTypes {
        public static final byte CREATE_EVENT = 1;
    }

    @Override
    public String getRootTag() {
        return "VNCEvent";
    }
}
