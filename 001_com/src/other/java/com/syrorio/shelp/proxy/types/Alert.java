/*
 * Holds the identity, serialisation and trigger-state reporting shared by every alert type, while
 * subclasses supply the reason, names, icons and corollaries. A process-wide read-only flag makes
 * each guarded setter return without effect. Subclasses pass sampled states into
 * updateTriggeredState, which records the state and calls reportState. reportState decides under
 * one static lock whether a report is due, schedules the next one, and then fires alertTriggered
 * or alertReset on GlobalEvents outside the lock. BasicAlert instances report only on a change and
 * may be inactive; every other subclass counts as a threshold alert that is always active and
 * reports on every update.
 */
package com.syrorio.shelp.proxy.types;

import bcutil.BCUtil;

import com.syrorio.CentralDebugging;
import com.syrorio.shelp.proxy.alerts.AlertRegistryAPI;
import com.syrorio.shelp.proxy.types.alerts.BasicAlert;
import com.syrorio.shelp.proxy.types.alerts.ResourceSerialisationMetadata;
import com.syrorio.shelp.proxy.types.alerts.ResourceSerialiser;

import java.util.ArrayList;

import valriza.message.Message;
import valriza.progtools.StackTracer;

import utils.message.typedmap.TypedMap;
import utils.progtools.QuickRandom;
import utils.progtools.clock.TimingClock;
import utils.progtools.debugging.DebugHistory;
import utils.swing.images.transofmspecs.ImageSpec;
import utils.switches.LocalSwitches;

public abstract class Alert extends VersionType implements AlertInput, FastXMLInterface {

    /**
     * Static, so reports from every alert in the process pass through this one lock rather than
     * one lock per instance.
     */
    protected final static Object REPORT_LOCK = new Object();
    
    /**
     * When true, each mutator that calls readOnlyAlerts returns early and leaves the alert
     * unchanged.
     */
    private static boolean READ_ONLY_ALERTS = false;
    /**
     * Counts the warnings printed by readOnlyAlerts, so at most ten are logged per process.
     */
    private static int READ_ONLY_FAILS = 0;
    
    public static boolean isReadOnly() {
        return READ_ONLY_ALERTS;
    }
    
    /**
     * Returns a non-null (but possibly empty) reason for this alert
     */
    public abstract String getReason();
    
    /**
     * Each new instance gets a fresh random ID; importIDfrom, fromMessage and cloneWithNewID
     * replace it.
     */
    protected String alertID = nextID();
    private String alertName;
    private boolean usingDefaultName = true;
    private Alert parent;
    private long modifiedClock = 0;
    /**
     * Honoured only for BasicAlert; isActive ignores it for every other subclass.
     */
    private boolean active = true;

    //ID of the alert this one is a corollary for (empty if none)
    private String masterID = "";

    //Debugging utility
    private String debugContext = "NONE";
    
    /**
     * Used as the guard at the start of each mutator. Unlike isReadOnly it prints a warning for
     * the first ten blocked calls, after which it stays silent but still returns true.
     */
    public static boolean readOnlyAlerts() {
        if (READ_ONLY_ALERTS && READ_ONLY_FAILS<10) {
            READ_ONLY_FAILS++;
            System.out.println("[Alert] Read only alert modification (expected in service)");
        }
        return READ_ONLY_ALERTS;
    }

    /**
     * The base version builds a new empty map on each call.
     */
    public TypedMap getContext() {
        TypedMap context = new TypedMap();
        return context;
    }

    protected String getDebugContext() {
        return debugContext;
    }

    public ArrayList<Alert> getAllSubAlerts() {
        ArrayList<Alert> list = new ArrayList<Alert>();
        return list;
    }

    public boolean isActive() {
        //Only basic alerts can be inactive, threshold alerts are always active.
        if (this instanceof BasicAlert) {
            return active;
        }
        return true;
    }

    public void setActive(boolean b) {
        if (readOnlyAlerts()) {
            return;
        }
        // Non-basic alerts are stored as active, so the field agrees with isActive, which reports
        // them as active anyway.
        if (this instanceof BasicAlert) {
            active = b;
        }
        else {
            //If not a basic alert then assume active.
            active = true;
        }
    }

    /**
     * Copies the other alert's ID so that both objects share one identity.
     */
    public void importIDfrom(Alert alert) {
        if (readOnlyAlerts()) {
            return;
        }
        this.alertID = alert.alertID;
    }

    public void setIsCorollaryFor(String id) {
        if (readOnlyAlerts()) {
            return;
        }
        masterID = id;
    }

    public String isCorollaryFor() {
        return masterID;
    }

    /**
     * A null master ID and an empty one both mean the alert is not a corollary.
     */
    public boolean amCorollary() {
        if (masterID != null) {
            return !masterID.isEmpty();
        }
        return false;
    }

    public void setUsingDefaultName(boolean b) {
        if (readOnlyAlerts()) {
            return;
        }
        usingDefaultName = b;
    }

    public boolean isUsingDefaultName() {
        return usingDefaultName;
    }

    public void updateModifiedClock(AlertRegistryAPI reg) {
        if (readOnlyAlerts()) {
            return;
        }
        // The stored value is whatever the registry's clock returns from updateClock, not wall
        // time.
        modifiedClock = reg.getClock().updateClock();
    }

    public long getModifiedClock() {
        return modifiedClock;
    }

    public abstract String getTypeNameKey();

    public abstract String getTypeDescKey();

    public abstract ImageSpec getTypeIconKey();

    public abstract ImageSpec getTypeOverlayKey();

    public abstract Alert createCorollary();

    public abstract String getDefaultName();

    public Alert cloneWithNewID() {
        // Writes this alert to a message and reads it back, so the result carries every serialised
        // field, including the old ID, until that ID is replaced below.
        Alert alert = ResourceSerialiser.alertFromMessage(ResourceSerialiser.alertToMessage(this,ResourceSerialisationMetadata.EMPTY_INSTANCE));
        // When alerts are read-only the copy keeps this alert's ID, so the two share an identity.
        if (!readOnlyAlerts()) {
            alert.alertID = nextID();
        }
        else {
            System.out.println("[Alerts] ***WARNING: alert clone with new ID was attempted but alerts are read only");
        }
        return alert;
    }

    public static String nextID() {
        // The secure random long is made non-negative with Math.abs, so a draw of -42 gives
        // "AL-42".
        return "AL-" + Math.abs(BCUtil.getSecureRandom().nextLong());
    }

    public String getID() {
        return alertID;
    }

    public void setName(String s) {
        if (readOnlyAlerts()) {
            return;
        }
        alertName = s;
    }

    /**
     * Not guarded by the read-only flag, unlike the other setters.
     */
    public void setParent(Alert alert) {
        parent = alert;
    }

    /**
     * Only one level is used. With a parent named "Disk" and this alert named "Free", the path is
     * "Disk/Free" even if Disk has its own parent; without a parent it is just the name.
     */
    public String getPath() {
        if (parent == null) {
            return getName();
        }
        else {
            return parent.getName() + "/" + getName();
        }
    }

    public String getName() {
        return alertName;
    }

    /**
     * Reads fields in exactly the order toMessage writes them, so a change to one method must be
     * mirrored in the other.
     */
    public void fromMessage(Message m) {
        version = m.getNextByte();
        alertID = m.getNextString();
        alertName = m.getNextString();
        modifiedClock = m.getNextLong();
        usingDefaultName = m.getNextBoolean();
        masterID = m.getNextString();
        //Newer versions carry active / triggered state in a nested message
        if (m.getNextType() == 4) {
            // Reached when the next type code is 4; both flags come from the nested message that
            // toMessage writes.
            Message expansion = m.getNextMessage();
            active = expansion.getNextBoolean();
            triggeredState = expansion.getNextBoolean();
        }
        else {
            // Older layout: one bare boolean sets active, and triggeredState keeps its current
            // value.
            active = m.getNextBoolean();
        }

    }

    public void toMessage(Message m, ResourceSerialisationMetadata serialisationMetadata) {
        m.append(version);
        m.append(alertID);
        // A null name is written as an explicit null string, so the field order stays fixed for
        // fromMessage.
        if (alertName != null) {
            m.append(alertName);
        }
        else {
            m.append((String)null);
        }
        m.append(modifiedClock);
        m.append(usingDefaultName);
        m.append(masterID);
        // The nested message is always written, so output from this method is always read back
        // through the nested branch of fromMessage.
        Message expand = new Message();
        expand.append(active);
        expand.append(triggeredState);
        m.append(expand);
    }

    @Override
    public String getRootTag() {
        return "Alert";
    }

    protected StringBuffer indent(StringBuffer sb, int indent) {
        for (int i = 0; i < indent; ++i) {
            sb.append(' ');
        }
        return sb;
    }

    @Override
    public String toString() {
        return toString(0);
    }

    public String toString(int indent) {
        StringBuffer sb = new StringBuffer();
        indent(sb, indent).append("Alert: ").append(getName()).append(" (").append(getID()).append(") (v").append(version).append(")").append('\n');
        indent(sb, indent).append("  Clock: ").append(getModifiedClock()).append('\n');
        indent(sb, indent).append("  DefName: ").append(usingDefaultName).append('\n');
        indent(sb, indent).append("  MasterID: ").append(masterID).append('\n');
        indent(sb, indent).append("  Active: ").append(active).append('\n');
        return sb.toString();
    }

    /**
     * Trigger state for both basic and threshold alerts.
     */
    private boolean triggeredState = false;

    /**
     * The timestamp of the last state report.
     */
    private long lastStateReport = 0;
    /**
     * Starts at construction time, so until updateTriggeredState records a change, the report
     * schedule is measured from creation.
     */
    private long lastStateChange = TimingClock.currentTimeMillis();
    /**
     * Zero makes the first unforced check in reportState already due.
     */
    private long nextStateReport = 0;

    protected String getPrefix() {
        if (amThreshold()) {
            return "ThresholdState";
        }
        return "AlertState";
    }

    /**
     * Any alert which is not a BasicAlert is treated as a threshold alert.
     */
    private boolean amThreshold() {
        return !(this instanceof BasicAlert);
    }

    /**
     * @param triggered the sampled state
     *
     * Basic alerts only report when the state changes, threshold alerts report on every update.
     */
    protected void updateTriggeredState(boolean triggered) {

        // For a basic alert that is currently reset, a sample of true reports and a repeated false
        // does not; a threshold alert reports on every call whatever the sample.
        boolean willReportState = (triggered != triggeredState) || amThreshold();
        if (amThreshold()) {
            if (CentralDebugging.ALERT_STATE_VERBOSE) {
                System.out.println("[" + getPrefix() + "] Threshold " + getPath() + " updated state as " + (triggered ? "on / triggered" : "off / reset"));
            }
        }
        else {
            if (CentralDebugging.ALERT_STATE_VERBOSE) {
                System.out.println("[" + getPrefix() + "] " + getName() + " (state update: sampled=" + triggered + " vs ongoing=" + triggeredState + ")");
            }
        }
        if (willReportState) {
            //State has changed (or this is a threshold alert).
            triggeredState = triggered;
            // Threshold alerts pass here on every update, so their last change time stays recent
            // and reportState schedules their next report about 20 seconds ahead.
            lastStateChange = TimingClock.currentTimeMillis();
            if (!amThreshold()) {
                if (CentralDebugging.ALERT_STATE_VERBOSE) {
                    System.out.println("[" + getPrefix() + "] " + getName() + " requesting state report (ongoing state now=" + triggeredState + ")");
                }
            }
            // Forced, so an active alert reports a change at once instead of waiting for
            // nextStateReport.
            reportState(true);
        }
    }

    /**
     * Before the first report lastStateReport is 0, so this returns the whole current clock value.
     */
    public long getLastStateReportAge() {
        return TimingClock.currentTimeMillis() - lastStateReport;
    }

    /**
     * Negative once the scheduled time has passed.
     */
    public long getNextStateReportWait() {
        return nextStateReport - TimingClock.currentTimeMillis();
    }

    /**
     *
     * @param force report the state of an active alert even if the next report is not yet due
     */
    private void reportState(boolean force) {
        if (!amThreshold()) {
            if (CentralDebugging.ALERT_STATE_VERBOSE) {
                System.out.println("[" + getPrefix() + "] " + getName() + " " + getLastStateReportAge() + " since last state report, " + getNextStateReportWait() + " until next.");
            }
            if (force) {
                if (CentralDebugging.ALERT_STATE_VERBOSE) {
                    System.out.println("[" + getPrefix() + "] " + getName() + " Forcing a report of state (this is a state CHANGE).");
                }
            }
        }
        // In the check below, && binds first, so it reads (active and forced) or overdue. An
        // overdue report goes out even when the alert is inactive or unforced, while an inactive
        // alert that is forced before its due time is skipped.
        boolean generateEvent = false;
        //A lock is required to prevent any race condition where two requests
        //come in at the exact same time.
        synchronized (REPORT_LOCK) {
            //Check whether the state needs to be reported.
            if (isActive() && force || TimingClock.currentTimeMillis() > nextStateReport) {
                // A random tag used only in the debug text below, so separate reports can be told
                // apart in the history.
                int stateReportInstance = QuickRandom.nextPosInt(10000000);
                if (LocalSwitches.DEV_acculogCountAlertAndToolBehaviour && !amThreshold()) {
                    DebugHistory.appendDebugHistory(getSgID(),"Will report state (name: " + getName() + ") (id: " + getID() + ") (hashcode: " + alertID.hashCode() + ") (active:" + isActive() + ") (force:" + force + ") (reportInstance:" + stateReportInstance + ") (timing: " + (TimingClock.currentTimeMillis() - nextStateReport) + ") (nextReport: " + nextStateReport + ") (threshold: " + amThreshold() + ")");
                    debugContext = "(name: " + getName() + ") (id: " + getID() + ") (hashcode: " + alertID.hashCode() + ") (active:" + isActive() + ") (force:" + force + ") (reportInstance:" + stateReportInstance + ") (timing: " + (TimingClock.currentTimeMillis() - nextStateReport) + ") (nextReport: " + nextStateReport + ") (threshold: " + amThreshold() + ")\n" + StackTracer.getStacktrace(new Exception("reportState Called"));
                }

                if (!amThreshold() && (CentralDebugging.SG_ALERTS || CentralDebugging.ALERT_STATE_VERBOSE)) {
                    System.out.println("[BasicAlert] " + getName() + " (" + getID() + ") reporting state to server as " + (triggeredState ? "TRIGGERED" : "RESET") + " (active=" + isActive() + ", force=" + force + ", nextReport=" + nextStateReport + ")");
                }
                // Only flags that an event is wanted; the event itself is fired after the lock is
                // released.
                lastStateReport = TimingClock.currentTimeMillis();
                generateEvent = true;
                /*
                 * Next report is due, depending on the time since the last state change:
                 * under 15 sec: in 20 sec
                 * under 60 sec: in 60 sec
                 * under 5 min: in 5 min
                 * otherwise: in 10 min
                 */
                long tSince = TimingClock.currentTimeMillis() - lastStateChange;
                // Example: a change 40 seconds ago gives tSince 40000, which is under 60000, so
                // the next report is due in 60 seconds; a change 2 minutes ago gives 5 minutes.
                if (tSince < (15000)) {
                    nextStateReport = TimingClock.currentTimeMillis() + (20000);
                }
                else if (tSince < (60000)) {
                    nextStateReport = TimingClock.currentTimeMillis() + (60000);
                }
                else if (tSince < (300000)) {
                    nextStateReport = TimingClock.currentTimeMillis() + (300000);
                }
                else {
                    nextStateReport = TimingClock.currentTimeMillis() + (600000);
                }
                if (!amThreshold()) {
                    if (CentralDebugging.ALERT_STATE_VERBOSE) {
                        System.out.println("[" + getPrefix() + "] " + getName() + " next report due in " + (nextStateReport - TimingClock.currentTimeMillis()));
                    }
                }
            }
        }
        //Events are fired outside the lock.
        if (generateEvent) {
            // Runs outside the shared lock, so listener code does not hold it. An inactive alert
            // is always reported as reset, whatever triggeredState holds.
            if (!isActive()) {
                if (amThreshold()) {
                    System.out.println("[" + getPrefix() + "] " + getPath() + " is inactive, therefore off / reset");
                }
                else {
                    System.out.println("[" + getPrefix() + "] " + getName() + " inactive, reporting state as reset");
                }
                GlobalEvents.get().alertReset(this);
            }
            else if (triggeredState) {
                if (amThreshold()) {
                    if (CentralDebugging.ALERT_STATE_VERBOSE) {
                        System.out.println("[" + getPrefix() + "] Threshold " + getPath() + " is on / triggered");
                    }
                }
                else {
                    if (CentralDebugging.ALERT_STATE_VERBOSE) {
                        System.out.println("[" + getPrefix() + "] " + getName() + " reporting triggered event");
                    }
                }
                GlobalEvents.get().alertTriggered(this);
            }
            else {
                if (amThreshold()) {
                    if (CentralDebugging.ALERT_STATE_VERBOSE) {
                        System.out.println("[" + getPrefix() + "] Threshold " + getPath() + " is off / reset");
                    }
                }
                else {
                    if (CentralDebugging.ALERT_STATE_VERBOSE) {
                        System.out.println("[" + getPrefix() + "] " + getName() + " reporting reset event");
                    }
                }
                GlobalEvents.get().alertReset(this);
            }
        }
    }

    /**
     * Empty implementations of the AlertInput callbacks, so the base alert does nothing when
     * notified.
     */
    @Override
    public void alertTriggered(Alert alert) {
    }

    @Override
    public void alertReset(Alert alert) {
    }

    /**
     * Has no setter in this class; reportState uses it as the key for debug-history entries.
     */
    private String sgID;

    public String getSgID() {
        return sgID;
    }  
}
