/*
 * Wraps an Alert with a location, a name, a severity, trigger and reset targets and the list of
 * machines currently triggering it. Serialisation runs from this class down through
 * LocatedResource and its superclass. toMessage writes the name, the alert, the superclass fields,
 * the triggered list and then a trailing appended message, and fromMessage reads them back in that
 * order. The trailing part nests each superclass's appended data before the severity. Equality and
 * getID both use the wrapped alert's ID.
 */
package com.syrorio.shelp.proxy.types;

import com.syrorio.shelp.hierarchy.model.TreeElement;
import com.syrorio.shelp.proxy.alerts.AlertRegistryAPI;
import com.syrorio.shelp.proxy.types.alertlocs.ServerSideAloc;
import com.syrorio.shelp.proxy.types.alerts.ResourceSerialisationMetadata;
import com.syrorio.shelp.proxy.types.alerts.ResourceSerialiser;

import java.util.ArrayList;

import valriza.message.Message;

import utils.loggingframework.targets.AbstractTarget;
import utils.string.StringUtil;

public class LocatedAlert extends LocatedResource {

    private final long creationTime = System.currentTimeMillis();
    private Alert alert;
    /**
     * Each severity level carries an explicit index, and that index, not the ordinal, is what gets
     * written to messages.
     */
    public static enum AlertSeverity {
        INFO(1), WARNING(2), SEVERE(3), CRITICAL(4);
        final int index;
        private AlertSeverity(int index) {
            this.index = index;
        }

        /**
         * Unrecognised indices map to INFO, so reading 3 gives SEVERE while 0 or 7 gives INFO.
         */
        public static AlertSeverity forIndex(int index) {
            for (AlertSeverity severity : AlertSeverity.values()) {
                if (severity.index == index) return severity;
            }
            return INFO;
        }
    }

    private final Object triggered_LOCK = new Object();
    private ArrayList<String> triggeredMachines = new ArrayList<String>();
    private transient Object uiMetadata = null;
    private MachineName name;
    
    private AlertSeverity severity = AlertSeverity.WARNING;

    /**
     * The registry is optional; when one is given, the alert's modified clock is advanced through
     * it after the location changes.
     */
    public void setLocation(AlertLocation l, AlertRegistryAPI reg) {
        aloc = l;
        if (reg != null) alert.updateModifiedClock(reg);
    }

    public void setTriggeredMachines(ArrayList<String> triggeredList) {
        this.triggeredMachines = triggeredList;
    }

    /**
     * Returns a snapshot copied under the lock, so later changes to the stored list do not show up
     * in the returned list.
     */
    public ArrayList<String> getTriggeredMachines() {
        ArrayList<String> list;
        synchronized (triggered_LOCK) {
            list = new ArrayList<String>(triggeredMachines);
        }
        return list;
    }

    public LocatedAlert(Alert alert, AlertLocation aloc) {
        super(aloc);
        this.alert = alert;
        // The no-argument constructor passes a null alert, which leaves the name unset until
        // fromMessage reads it.
        if (alert != null && alert.getName() != null) {
            setName(new MachineName(alert.getName()));
        }
    }

    public LocatedAlert(Alert alert) {
        this(alert, new ServerSideAloc());
    }

    public LocatedAlert() {
        this(null, null);
    }

    @Override
    public Machine.MachineChanges copyStateFrom(TreeElement sourceElement) {
        // Assumes the source is a LocatedAlert. The fields are taken by reference, so the
        // triggered list and target arrays end up shared with the source. The name is not copied;
        // it is only compared to set nameChange.
        LocatedAlert source = (LocatedAlert) sourceElement;
        Machine.MachineChanges changes = new Machine.MachineChanges();
        changes.nameChange = false;
        if (!sourceElement.getName().equals(getName())) {
            changes.nameChange = true;
        }
        this.triggeredMachines = source.triggeredMachines;
        this.alert = source.alert;
        this.aloc = source.aloc;
        this.triggerTargets = source.triggerTargets;
        this.resetTargets = source.resetTargets;
        this.severity = source.severity;

        return changes;
    }

    @Override
    public String getID() {
        return alert.getID();
    }

    @Override
    public MachineName getName() {
        return name;
    }

    @Override
    public void setName(MachineName name) {
        this.name = name;
    }

    @Override
    public boolean matchesFilter(String lowerCaseExpression) {
        // The argument is lower-cased again, so a mixed-case expression still matches the name
        // case-insensitively.
        String expression = lowerCaseExpression.toLowerCase();
        MachineName name = getName();
        if (name.toString().toLowerCase().contains(expression)) {
            return true;
        }
        return false;
    }

    public Object getUIMetadata() {
        return uiMetadata;
    }

    @Override
    public String toString() {
        return getName().toString();
    }

    /**
     * The alert counts as triggered when at least one machine is listed; a null list counts as not
     * triggered.
     */
    public boolean isTriggered() {
        return triggeredMachines != null && triggeredMachines.size() > 0;
    }

    @Override
    public boolean equals(Object o) {
        if (o instanceof LocatedAlert) {
            LocatedAlert m = (LocatedAlert) o;
            return StringUtil.equalSafe(m.getID(), getID());
        } else return false;
    }

    @Override
    public void fromMessage(byte version, Message m) {
        name = MachineName.fromMessage(m);
        alert = ResourceSerialiser.alertFromMessage(m.getNextMessage());
        super.fromMessage(version, m);
        // The triggered list is a sub-message holding a count followed by that many machine names.
        Message sub = m.getNextMessage();
        ArrayList<String> trigs = new ArrayList<String>();
        int count = sub.getNextInt();
        for (int i = 0; i < count; i++) {
            trigs.add(sub.getNextString());
        }
        setTriggeredMachines(trigs);
        // The appended part is optional; without it, fromMessageAppend is skipped and the severity
        // keeps its current value.
        if (m.hasNext()) {
            fromMessageAppend(m.getNextMessage());
        }
    }

    @Override
    public void toMessage(Message m, ResourceSerialisationMetadata metadata) {
        name.toMessage(m);
        m.append(ResourceSerialiser.alertToMessage(getAlert(), metadata));
        super.toMessage(m, metadata);
        Message sub = new Message(14901);
        ArrayList<String> trigs = getTriggeredMachines();
        sub.append(trigs.size());
        for (String trig : trigs) {
            sub.append(trig);
        }
        m.append(sub);
        m.append(toMessageAppend());
    }

    @Override
    protected final Message toMessageAppend() {
        Message m = new Message();
        Message parent = super.toMessageAppend();
        m.append(parent);
        m.append(severity.index);
        return m;
    }

    @Override
    protected final void fromMessageAppend(Message m) {
        // Each level reads its parent's nested message first; when the severity is absent, it
        // resets to WARNING.
        if (m.hasNext()) {
            Message parentMessage = m.getNextMessage();
            super.fromMessageAppend(parentMessage);
        }
        if (m.hasNext()) {
            severity = AlertSeverity.forIndex(m.getNextInt());
        } else {
            severity = AlertSeverity.WARNING;
        }
    }

    /**
     * Returns the wrapped Alert, renamed to this located alert's name unless alerts are read only.
     *
     * @return the wrapped alert
     */
    public Alert getAlert() {
        // The rename keeps the alert's name in step with this object's name before the alert is
        // handed out or serialised; a null name becomes the text "null".
        if (!Alert.isReadOnly()) {
            alert.setName(getName() + "");
        }

        return alert;
    }

    public void setAlert(Alert alert) {
        this.alert = alert;
    }

    public AbstractTarget[] getTriggerTargets() {
        // A null array is returned as an empty one, so callers can iterate without checking for
        // null.
        if (triggerTargets == null) {
            return new AbstractTarget[0];
        }
        return triggerTargets;
    }

    public AbstractTarget[] getResetTargets() {
        if (resetTargets == null) {
            return new AbstractTarget[0];
        }
        return resetTargets;
    }

    public void setTriggerTargets(AbstractTarget[] targets) {
        this.triggerTargets = targets;
    }

    public void setResetTargets(AbstractTarget[] targets) {
        this.resetTargets = targets;
    }

    @Override
    public boolean isActive() {
        return alert.isActive();
    }

    @Override
    public void setActive(boolean isActive) {
        // The flag is stored on both the alert and this object, but isActive reads only the
        // alert's flag.
        alert.setActive(isActive);
        this.isActive = isActive;
    }

    public AlertSeverity getSeverity() {
        return severity;
    }

    public void setSeverity(AlertSeverity severity) {
        this.severity = severity;
    }

    public long getTransientCreationTime() {
        return creationTime;
    }
}
