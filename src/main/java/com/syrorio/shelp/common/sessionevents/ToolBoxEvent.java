/*
 * Records the launch and completion of a toolbox item as a session event with type code 2. A
 * launch event stores the item; a finished event also stores the result. Both are written as
 * nested messages after the subtype, with a null message in place of any missing field, and
 * fromMessage reads the two slots back in order.
 */
package com.syrorio.shelp.common.sessionevents;

import com.syrorio.shelp.common.toolbox.ToolBoxItem;
import com.syrorio.shelp.common.toolbox.ToolBoxResult;

import java.text.DateFormat;
import java.util.Date;

import valriza.message.Message;

public class ToolBoxEvent extends SessionEvent {
    private byte subType;
    private ToolBoxItem toolBoxItem;
    private ToolBoxResult toolBoxResult;


    public ToolBoxEvent(byte subType) {
        this(System.currentTimeMillis());
        this.subType = subType;
    }

    public ToolBoxEvent(long timestamp) {
        super(timestamp);
    }

    @Override
    public byte getType() {
        return 2;
    }

    @Override
    public void toLogString(StringBuilder builder, DateFormat df) {
        builder.append(df.format(new Date(timestamp)));
        builder.append(" [ToolBox] ");
        switch (subType) {
            case SubTypes.LAUNCH:
                builder.append("(Launch) ");
                // Both subtypes read the item's name, so the item must be non-null; fromMessage
                // always supplies one.
                builder.append(toolBoxItem.getName());
                break;
            case SubTypes.FINISHED:
                builder.append("(Complete) ");
                builder.append(toolBoxItem.getName());
                if (toolBoxResult != null) {
                    // A pre-launch error takes priority over the return code; a result with no
                    // error and return code 0 logs " (code:0)".
                    if (toolBoxResult.preLaunchError != null)
                        builder.append(" (error:").append(toolBoxResult.preLaunchError).append(")");
                    else
                        builder.append(" (code:").append(toolBoxResult.returnCode).append(")");
                }
                break;
        }
    }

    public static ToolBoxEvent createLaunchToolBoxEvent(ToolBoxItem item) {
        ToolBoxEvent event = new ToolBoxEvent(SubTypes.LAUNCH);
        event.toolBoxItem = item;
        return event;
    }

    public static ToolBoxEvent createToolBoxFinishedEvent(ToolBoxItem item, ToolBoxResult result) {
        ToolBoxEvent event = new ToolBoxEvent(SubTypes.FINISHED);
        event.toolBoxItem = item;
        event.toolBoxResult = result;
        return event;
    }

    @Override
    public Message toMessage() {
        Message m = super.toMessage();
        m.append(subType);
        // A missing field is written as a null Message so that the reader still finds the result
        // in the second nested-message slot.
        if (toolBoxItem == null)
            m.append((Message)null);
        else
            m.append(toolBoxItem.toMessage());
        if (toolBoxResult == null)
            m.append((Message)null);
        else
            m.append(toolBoxResult.toMessage());
        return m;
    }

    @Override
    public void fromMessage(byte version, Message m) {
        subType = m.getNextByte();
        // An item is always created, even when its slot holds null, so a parsed event never has a
        // null item.
        toolBoxItem = new ToolBoxItem();
        Message toolboxMessage = m.getNextMessage();
        if (toolboxMessage != null)
            toolBoxItem.fromMessage(toolboxMessage);
        Message mm = m.getNextMessage();
        // The result stays null when absent, and toLogString checks for that.
        if (mm != null)
            toolBoxResult = ToolBoxResult.fromMessage(mm);
        else
            toolBoxResult = null;
    }

    public class SubTypes {
        public static final byte LAUNCH = 1;
        public static final byte FINISHED = 2;
    }

    @Override
    public String getRootTag() {
        return "ToolBoxEvent";
    }
}
