/*
 * Records a chunk of terminal output as a session event with type code 3, storing a subtype byte
 * and the output text. The fields are written after the shared header and read back in the same
 * order. toLogString indents each continuation line of multi-line output.
 */
package com.syrorio.shelp.common.sessionevents;

import java.text.DateFormat;
import java.util.Date;

import valriza.message.Message;

public class TerminalEvent extends SessionEvent {
    private byte subType;
    private String data;

    public TerminalEvent(byte subType) {
        this(System.currentTimeMillis());
        this.subType = subType;
    }

    public TerminalEvent(long timestamp) {
        super(timestamp);
    }

    @Override
    public void toLogString(StringBuilder builder, DateFormat df) {
        builder.append(df.format(new Date(timestamp)));
        builder.append(" [Terminal] ");
        // Any other subtype writes only the timestamp and tag.
        if (subType == SubTypes.OUTPUT) {
            builder.append("(Output) ");
            // Each newline is followed by two tabs, so "a\nb" logs as "a" with a next line of
            // "\t\tb", under the first line.
            builder.append(data.replaceAll("\n", "\n\t\t"));
        }
    }

    @Override
    public byte getType() {
        return 3;
    }


    public static TerminalEvent createTerminalEvent(String newOutput) {
        TerminalEvent event = new TerminalEvent(SubTypes.OUTPUT);
        event.data = newOutput;
        return event;
    }

    @Override
    public Message toMessage() {
        Message m = super.toMessage();
        m.append(subType);
        // This order must match fromMessage: subtype, then the text.
        m.append(data);
        return m;
    }

    @Override
    public void fromMessage(byte version, Message m) {
        subType = m.getNextByte();
        data = m.getNextString();
    }

    public class SubTypes {
        public static final byte OUTPUT = 1;
    }

    @Override
    public String getRootTag() {
        return "TerminalEvent";
    }
}
