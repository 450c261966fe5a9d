/*
 * Pairs an Alert with a location and a name, and tracks which machine IDs currently have the alert
 * triggered. The alert's own triggered state is kept equal to whether that ID list is non-empty.
 * The name is held here and copied into the alert by getAlert unless Alert is read-only. toMessage
 * and fromMessage write and read fields in one fixed order, layered over the location and
 * container fields handled by LocatedResource, so the two methods must change together.
 */
package com.syrorio.shelp.proxy.types;

import com.syrorio.shelp.proxy.alerts.AlertRegistryAPI;
import com.syrorio.shelp.proxy.types.alertlocs.ServerSideAloc;
import com.syrorio.shelp.proxy.types.alerts.ResourceSerialiser;
import com.syrorio.shelp.tech.hierarchy.model.TreeElement;

import java.util.ArrayList;
import java.util.Random;

import utils.loggingframework.targets.AbstractTarget;
import utils.message.Message;
import utils.string.StringUtil;

public class LocatedAlert extends LocatedResource {

    public static final String SERIALISATION_ID = "LocatedAlert";

    private Alert alert;

    // Machines that caused this alert to trigger
    private final Object triggered_LOCK = new Object();
    /**
     * Used as a set of machine IDs: asmMachineTriggered skips duplicates. It is guarded by
     * triggered_LOCK in the asm* and isMachineTriggered methods.
     */
    private ArrayList<String> triggeredMachines = new ArrayList<String>();
    private transient Object uiMetadata = null;
    private MachineName name;

    public boolean isMachineTriggered(String id) {
        synchronized (triggered_LOCK) {
            return triggeredMachines.contains(id);
        }
    }

    /**
     * Re-derives the alert's triggered flag on every call. For example, triggering A then B gives
     * [A, B] and true; resetting A leaves [B] and still true; resetting B gives [] and false.
     */
    public void asmMachineTriggered(String id) {
        synchronized (triggered_LOCK) {
            if (!triggeredMachines.contains(id)) {
                triggeredMachines.add(id);
            }

            alert.setTriggeredState((triggeredMachines.size() > 0));
        }
    }

    public void asmMachineReset(String id) {
        synchronized (triggered_LOCK) {
            triggeredMachines.remove(id);
            alert.setTriggeredState((triggeredMachines.size() > 0));
        }
    }

    @Override
    public void setLocation(AlertLocation loc, AlertRegistryAPI reg) {
        this.aloc = loc;

        if (reg != null) {
            alert.updateModifiedClock(reg);
        }
    }

    public void setTriggeredMachines(ArrayList<String> list) {
        this.triggeredMachines = list;
    }

    public ArrayList<String> getTriggeredMachines() {
        // Hands back a new list, so callers can change it without touching the tracked IDs.
        return new ArrayList<String>(triggeredMachines);
    }

    public void forceRemoveTriggeredMachine(String id) {
        triggeredMachines.remove(id);
    }

    /**
     * The name is set only when both the alert and its name are non-null. The no-arg constructor
     * leaves the alert, location and name null until fromMessage fills them in.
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

    public LocatedAlert(Alert alert) {
        this(alert, new ServerSideAloc());
    }

    public LocatedAlert() {
        this(null, null);
    }

    public static LocatedAlert createTestAlert() {
        Random r = new Random();
        LocatedAlert la = new LocatedAlert(Alert.createTestAlert());
        // Yields names such as "Test Group/3/Alert 42": a group number from 0 to 9 and an alert
        // number from 0 to 99.
        la.setName(MachineName.extractFromNameWithGroup("Test Group/" + r.nextInt(10) + "/Alert " + r.nextInt(100)));
        return la;
    }

    public Machine.MachineChanges copyStateFrom(TreeElement sourceElement) {
        // Throws ClassCastException if the element is not a LocatedAlert.
        LocatedAlert source = (LocatedAlert) sourceElement;

        Machine.MachineChanges changes = new Machine.MachineChanges();
        changes.nameChange = false;

        // Only reports whether the names differ; the name itself is not assigned here.
        if (!sourceElement.getName().equals(this.getName())) {
            changes.nameChange = true;
        }

        // These are reference assignments, so this object then shares the source's list, alert and
        // target arrays.
        this.triggeredMachines = source.triggeredMachines;
        this.alert = source.alert;
        this.aloc = source.aloc;

        this.triggerTargets = source.triggerTargets;
        this.resetTargets = source.resetTargets;

        return changes;
    }

    public String getID() {
        return alert.getID();
    }

    @Override
    public MachineName getName() {
        return this.name;
    }

    @Override
    public void setName(MachineName name) {
        this.name = name;
    }

    @Override
    public boolean matchesFilter(String filter) {
        // Matching is a case-insensitive substring test: "alert" matches "Test Group/3/Alert 42",
        // and an empty filter matches every name.
        filter = filter.toLowerCase();

        MachineName name = getName();
        if (name.toString().toLowerCase().contains(filter)) {
            return true;
        }

        return false;
    }

    public Object getUIMetadata() {
        return this.uiMetadata;
    }

    public void setUIMetadata(Object metadata) {
        this.uiMetadata = metadata;
    }

    @Override
    public String toString() {
        return getName().toString();
    }

    public boolean isTriggered() {
        return (triggeredMachines.size() > 0);
    }

    public int getTriggeredCount() {
        return triggeredMachines.size();
    }

    /**
     * Two located alerts are equal when their alerts' IDs match, whatever their location or name.
     */
    public boolean equals(Object o) {
        if (o instanceof LocatedAlert) {
            LocatedAlert m = (LocatedAlert) o;
            return StringUtil.equal(m.getID(), getID());
        }

        return false;
    }

    /**
     * Reads in the same order toMessage writes: name, alert, the superclass fields, the
     * triggered-ID block, then an optional trailing block. Without a trailing block, the object
     * keeps the values it already had for the superclass's appended fields.
     */
    public void fromMessage(byte version, Message m) {
        name = MachineName.fromMessage(m);
        alert = ResourceSerialiser.alertFromMessage(m.getNextMessage());

        super.fromMessage(version, m);

        // Triggered machine ids
        Message sub = m.getNextMessage();
        ArrayList<String> trigs = new ArrayList<String>();
        // The block starts with a count followed by that many ID strings.
        int count = sub.getNextInt();
        for (int i = 0; i < count; i++) {
            trigs.add(sub.getNextString());
        }

        setTriggeredMachines(trigs);

        if (m.hasNext()) {
            fromMessageAppend(m.getNextMessage());
        }
    }

    public void toMessage(Message m) {
        name.toMessage(m);
        m.append(ResourceSerialiser.alertToMessage(getAlert()));

        super.toMessage(m);

        // Triggered machine ids
        Message sub = new Message(14901);
        ArrayList<String> trigs = getTriggeredMachines();
        sub.append(trigs.size());
        for (String trig : trigs) {
            sub.append(trig);
        }

        m.append(sub);
        m.append(toMessageAppend());
    }

    /**
     * Wraps the superclass's appended message in one more layer; fromMessageAppend removes exactly
     * one layer.
     */
    protected final Message toMessageAppend() {
        Message m = new Message();

        Message parent = super.toMessageAppend();
        m.append(parent);

        return m;
    }

    protected final void fromMessageAppend(Message m) {
        if (m.hasNext()) {
            Message parentMessage = m.getNextMessage();
            super.fromMessageAppend(parentMessage);
        }
    }

    public Alert getAlert() {
        // Copies the current name into the alert just before handing it out, so serialisation and
        // callers see the alert under this object's name.
        if (!Alert.isReadOnly()) {
            alert.setName(getName() + "");
        }

        return alert;
    }

    public void setAlert(Alert alert) {
        this.alert = alert;
    }

    public String getSerialisationID() {
        return SERIALISATION_ID;
    }

    public AbstractTarget[] getTriggerTargets() {
        // Callers always get an array back, empty when no targets are set.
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

    public boolean isActive() {
        return alert.isActive();
    }

    public void setActive(boolean isActive) {
        // Keeps the inherited flag in step with the alert, although isActive() reads only the
        // alert.
        alert.setActive(isActive);
        this.isActive = isActive;
    }

    public ArrayList<String> getContextKeys() {
        return alert.getContextKeys();
    }
}
