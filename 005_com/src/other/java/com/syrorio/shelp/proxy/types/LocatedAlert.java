/*
 * Pairs an Alert with the location held by LocatedResource, adding a display name, a list of
 * triggered machine identifiers and a severity. toMessage writes the name, the alert sub-message,
 * the parent's fields, the triggered-machine sub-message and a trailing append section, and
 * fromMessage reads them back in the same order. The trailing section is optional on read, so a
 * message without it leaves severity at its WARNING default. Identity and activity state come from
 * the wrapped Alert, and the wrapper's name is pushed onto it.
 */
package com.syrorio.shelp.proxy.types;

import com.syrorio.shelp.proxy.types.alerts.ResourceSerialisationMetadata;
import com.syrorio.shelp.proxy.types.alerts.ResourceSerialiser;

import java.util.ArrayList;

import valriza.message.Message;

import utils.string.StringUtil;

public class LocatedAlert extends LocatedResource {

    private final long creationTime = System.currentTimeMillis();

    private Alert alert;

    public enum AlertSeverity {

        INFO(1),
        WARNING(2),
        SEVERE(3),
        CRITICAL(4);
        final int index;

        private AlertSeverity(int index) {
            this.index = index;
        }

        /**
         * Unknown indexes fall back to INFO: forIndex(3) returns SEVERE, but forIndex(7) returns
         * INFO.
         */
        public static AlertSeverity forIndex(int index) {
            for (AlertSeverity severity : AlertSeverity.values()) {
                if (severity.index == index) {
                    return severity;
                }
            }
            //  Just return default value.
            return INFO;
        }
    }
    /**
     * Held while getTriggeredMachines copies the list.
     */
    private final Object triggered_LOCK = new Object();
    private ArrayList<String> triggeredMachines = new ArrayList<>();
    private transient Object uiMetadata = null;
    private MachineName name;
    private AlertSeverity severity = AlertSeverity.WARNING;

    public void setTriggeredMachines(ArrayList<String> list) {
        triggeredMachines = list;
    }

    /**
     * Returns a copy, so callers can change the result without altering this alert's list.
     */
    public ArrayList<String> getTriggeredMachines() {
        synchronized (triggered_LOCK) {
            return new ArrayList<>(triggeredMachines);
        }
    }

    /**
     * The name is derived only when both the alert and its name are non-null; otherwise name stays
     * null until setName or fromMessage sets it.
     */
    public LocatedAlert(Alert alert, AlertLocation aloc) {
        super(aloc);
        this.alert = alert;

        if (alert != null) {
            if (alert.getName() != null) {
                setName(new MachineName(alert.getName()));
            }
        }
    }

    //  Must always declare default constructor, for messages.
    public LocatedAlert() {
        this(null, null);
    }

    @Override
    public String getID() {
        return alert.getID();
    }

    @Override
    public MachineName getName() {
        return name;
    }

    public void setName(MachineName name) {
        this.name = name;
    }

    @Override
    public String toString() {
        return getName().toString();
    }

    @Override
    public boolean equals(Object o) {
        // Two wrappers are equal when their wrapped alerts report the same ID, compared through
        // StringUtil.equalSafe; name, location and severity are ignored.
        if (o instanceof LocatedAlert) {
            LocatedAlert m = (LocatedAlert) o;
            return StringUtil.equalSafe(m.getID(), getID());
        }
        return false;
    }

    @Override
    public void fromMessage(byte version, Message m) {
        name = MachineName.fromMessage(m);

        alert = ResourceSerialiser.alertFromMessage(m.getNextMessage());

        super.fromMessage(version, m);

        //  Triggered machine list.
        Message sub = m.getNextMessage();
        ArrayList<String> trigs = new ArrayList<>();

        // The sub-message holds a count followed by that many strings, matching what toMessage
        // writes.
        int count = sub.getNextInt();
        for (int i = 0; i < count; i++) {
            trigs.add(sub.getNextString());
        }

        setTriggeredMachines(trigs);

        if (m.hasNext()) {
            fromMessageAppend(m.getNextMessage());
        }

    }

    @Override
    public void toMessage(Message m, ResourceSerialisationMetadata metadata) {

        name.toMessage(m);

        m.append(ResourceSerialiser.alertToMessage(getAlert(), metadata));

        super.toMessage(m, metadata);

        //  Triggered machine list.
        Message sub = new Message(14901);
        ArrayList<String> trigs = getTriggeredMachines();
        sub.append(trigs.size());
        for (String s : trigs) {
            sub.append(s);
        }
        m.append(sub);

        //  Append the terminal portion.
        m.append(toMessageAppend());
    }

    @Override
    protected final Message toMessageAppend() {
        Message m = new Message();

        //  Append this class' attributes to the parent's.
        Message parent = super.toMessageAppend();
        m.append(parent);

        //  Severity.
        m.append(severity.index);

        return m;
    }

    @Override
    protected final void fromMessageAppend(Message m) {

        // Each part is read only if present, so a section lacking the parent's nested message or
        // the severity int still parses.
        if (m.hasNext()) {
            //  Get the parent's attributes.
            Message parentMessage = m.getNextMessage();
            super.fromMessageAppend(parentMessage);
        }

        //  Severity, defaulting to WARNING when absent.
        if (m.hasNext()) {
            severity = AlertSeverity.forIndex(m.getNextInt());
        } else {
            severity = AlertSeverity.WARNING;
        }

    }

    /**
     * Unless Alert reports read-only, the wrapper's name overwrites the alert's name before the
     * alert is returned, so toMessage serialises the alert under the wrapper's name.
     */
    public Alert getAlert() {

        if (!Alert.isReadOnly()) {
            alert.setName(getName() + "");
        }

        return alert;
    }

    //  Bridge back to actual alert!
    @Override
    public boolean isActive() {
        return alert.isActive();
    }

    /**
     * Updates both the alert and the inherited flag, but isActive reads only the alert.
     */
    @Override
    public void setActive(boolean isActive) {
        alert.setActive(isActive);
        this.isActive = isActive;
    }
}
