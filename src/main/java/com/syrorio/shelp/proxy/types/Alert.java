/*
 * Abstract base for alerts that holds an alert's identity and settings and reports its triggered
 * or reset state through GlobalEvents. The identity and settings are a random "AL-" ID, a name, a
 * modification clock stamp, a corollary link and an active flag. It round-trips these through
 * Message and writes ID and name to XML. A static read-only switch turns most setters into no-ops.
 * Subclasses feed sampled results into updateTriggeredState, which forces a report on change.
 * timePassed re-reports an unchanged state once nextStateReport passes, with gaps that grow the
 * longer the state stays stable. main wires a timer and two CPU thresholds into GlobalEvents and
 * feeds them a cycling fake load.
 */
package com.syrorio.shelp.proxy.types;

import bcutil.BCUtil;

import com.syrorio.CentralDebugging;
import com.syrorio.nodelink.utils.SafeClock;
import com.syrorio.shelp.proxy.alerts.AlertRegistryAPI;
import com.syrorio.shelp.proxy.types.alerts.BasicAlert;
import com.syrorio.shelp.proxy.types.alerts.ResourceSerialiser;
import com.syrorio.shelp.proxy.types.alerts.threshold.CPUThreshold;
import com.syrorio.shelp.proxy.types.alerts.threshold.TimerEventSource;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Random;

import valriza.message.Message;
import utils.osstats.AbstractStats;
import utils.osstats.Stats;
import utils.osstats.av.SecurityProduct;
import utils.message.TypedMap;
import utils.xml.XML14Util;

public abstract class Alert extends VersionType implements FastXMLInterface, TypeUtil.XMLListener, AlertInput {

	/**
	 * Process-wide switch; while true, every setter guarded by readOnlyAlerts() returns without
	 * changing anything.
	 */
	private static boolean READ_ONLY_ALERTS = false;
	
	public static void setReadOnlyAlerts(boolean b) {
		READ_ONLY_ALERTS = b;
	}
	
	/**
	 * Counts printed warnings so at most ten stack traces appear per process; it is never reset.
	 */
	private static int RO_FAILS = 0;
	
	public static boolean isReadOnly() {
		return READ_ONLY_ALERTS;
	}
	
	/**
	 * Guard placed at the top of setters; unlike isReadOnly it also prints a stack trace for the
	 * first ten blocked attempts, so plain queries should use isReadOnly instead.
	 */
	public static boolean readOnlyAlerts() {
		if (READ_ONLY_ALERTS) {
			if (RO_FAILS < 10) {
				RO_FAILS++;
				new Exception("Warning: read only alert modification attempted").printStackTrace();
			}
		}
		return READ_ONLY_ALERTS;
	}
	
	public ArrayList<Alert> getAllSubAlerts() {
		return new ArrayList<Alert>();
	}

	/**
	 * Why the alert is in its present state; types that track a reason override it.
	 */
	public String getReason() {
		return getName();
	}

	/**
	 * The keys this alert fills in its context; none unless the type overrides it.
	 */
	public ArrayList<String> getContextKeys() {
		return new ArrayList<String>();
	}

	public TypedMap getContext() {
		return new TypedMap();
	}

	/**
	 * Each instance gets a fresh random ID at construction; fromMessage, handleXMLElement and
	 * importIDfrom overwrite it.
	 */
	String alertID  = nextID();
	
	String alertName;
	/**
	 * Set only by updateModifiedClock from the registry's clock; 0 means the alert has never been
	 * stamped.
	 */
	long   modifiedClock = 0;
	
	private boolean active = true;
	private boolean usingDefaultName = true;
	
	/**
	 * An empty string means the alert is not a corollary; amCorollary also treats null that way.
	 */
	String masterID = "";
	
	/**
	 * Only BasicAlert honours the flag; every other subclass reports itself active, and setActive
	 * forces the field true for them.
	 */
	public boolean isActive() {
		if (this instanceof BasicAlert) {
			return active;
		} else {
			return true;
		}
	}

	public void setActive(boolean b) {
		if (readOnlyAlerts()) {
			return;
		}
		if (this instanceof BasicAlert) {
			active = b;
		} else {
			active = true;
		}
	}

	/**
	 * Takes over the other alert's identity, so both then share one ID, for example as the same
	 * key in storeTriggeredStateInto.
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
		this.masterID = id;
	}
	
	public String isCorollaryFor() {
		return masterID;
	}
	
	public boolean amCorollary() {
		if (masterID != null && masterID.length() > 0) {
			return true;
		} else {
			return false;
		}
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
		this.modifiedClock = reg.getClock().updateClock();
	}
	
	public long getModifiedClock() {
		return modifiedClock;
	}
	
	public abstract boolean canCreateCorollary();
	
	public abstract String getTypeNameKey();
	
	public abstract String getTypeDescKey();
	
	public abstract String getTypeIconKey();
	
	public abstract String getTypeOverlayKey();
	
	public abstract Alert createCorollary();

	public abstract String getDefaultName();
	
	/**
	 * Round-trips through ResourceSerialiser to copy every serialised field, then replaces only
	 * the ID; in read-only mode the copy keeps the original ID.
	 */
	public Alert cloneWithNewID() {
		Alert a = ResourceSerialiser.alertFromMessage(ResourceSerialiser.alertToMessage(this));
		if(!readOnlyAlerts()){
			a.alertID = nextID();
		} else {
			System.out.println("[Alerts] ***WARNING: alert clone with new ID was attempted but alerts are read only");
		}
		return a;
	}
	
	/**
	 * Drops the three-character "AL-" prefix, so "AL-42" gives 42; any non-numeric remainder makes
	 * Long.parseLong throw NumberFormatException.
	 */
	public static long alertIDtoLong(String id) {
		return Long.parseLong(id.substring(3));
	}
	
	public static String longToAlertID(long value) {
		return "AL-" + value;
	}
	
	public static String nextID() {
		// Uses the same "AL-" prefix that alertIDtoLong strips.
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
	
	public String getName() {
		return alertName;
	}
	
	/**
	 * Fields are read in exactly the order toMessage appends them; changing one side without the
	 * other misaligns every later field.
	 */
	public void fromMessage(Message m) {
		this.version    = m.getNextByte();
		this.alertID     = m.getNextString();
		this.alertName   = m.getNextString();
		this.modifiedClock = m.getNextLong();
		this.usingDefaultName = m.getNextBoolean();
		this.masterID = m.getNextString();
		// a nested message carries the active and triggered flags; otherwise only the active flag follows
		if (m.getNextType() == 4) {
			Message expansion = m.getNextMessage();
			this.active = expansion.getNextBoolean();
			this.triggeredState = expansion.getNextBoolean();
		} else {
			// Bare-boolean layout: only the active flag is present, so triggeredState keeps
			// whatever value it already had.
			this.active = m.getNextBoolean();
		}
	}
	
	public void toMessage(Message m) {
		m.append(version);
		m.append(alertID);
		if (alertName != null) {
			m.append(alertName.toString());
		} else {
			// The cast selects the String overload, so a null name still occupies its slot and
			// later fields stay aligned.
			m.append((String) null);
		}
		m.append(modifiedClock);
		m.append(usingDefaultName);
		m.append(masterID);
		// Wrapping both flags in a nested message is what lets fromMessage tell this layout apart
		// by checking for type 4.
		Message expand = new Message();
		expand.append(this.active);
		expand.append(this.triggeredState);
		m.append(expand);
	}

	public static Alert createTestAlert() {
		Random r = new Random();
		
		Alert a = new BasicAlert();
		a.setName("Alert " + r.nextInt(100));
		return a;
	}

	@Override
	public void handleXMLElement(String element, String value, String attributeValue) {
		// Only ID and name come from XML; every other field keeps its current value.
		if (element.equals("AlertID")) {
			alertID = value;
		} else if (element.equals("AlertName")) {
			alertName = XML14Util.unescape(value);
		}
	}

	@Override
	public String getRootTag() {
		return "Alert";
	}
	
	public String toXML() {
		return toXML(0);
	}
	
	protected StringBuffer indent(StringBuffer sb, int indent) {
		for(int i = 0; i < indent; i++) {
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
		indent(sb, indent).append("Alert: " + getName()).append(" (").append(getID()).append(") (v" + version + ")").append('\n');
		indent(sb, indent).append("  Clock: " + getModifiedClock()).append('\n');
		indent(sb, indent).append("  DefName: " + usingDefaultName).append('\n');
		indent(sb, indent).append("  MasterID: " + masterID).append('\n');
		indent(sb, indent).append("  Active: " + active).append('\n');
		
		return sb.toString();
	}
	
	public String toXML(int tabs) {
		StringBuffer buffer = new StringBuffer();
		toXML(buffer, tabs);
		return buffer.toString();
	}

	/**
	 * Writes just ID and name, omitting the name element entirely when it is null.
	 */
	public void toXML(StringBuffer buffer, int tabs) {
		String tab = TypeUtil.getTabString(tabs);
		buffer.append(tab).append("<" + getRootTag() + ">\n");
		TypeUtil.append(buffer, "AlertID", alertID, tabs + 1);
		if (alertName != null) {
			TypeUtil.append(buffer, "AlertName", alertName.toString(), tabs + 1);
		}
		buffer.append(tab).append("</" + getRootTag() + ">\n");
	}
	
	public abstract boolean isServerSideOnly();
	
	public boolean isTriggered() {
		return this.triggeredState;
	}
	
	/**
	 * No read-only check here, and no report is made and lastStateChange is not touched; use
	 * updateTriggeredState to get both.
	 */
	public void setTriggeredState(boolean state) {
		this.triggeredState = state;
	}
	
	protected String getPrefix() {
		if (this.amThreshold()) {
			return "ThresholdState";
		}
		return "AlertState";
	}
	
	public void storeTriggeredStateInto(HashMap<String, Alert> store) {
		// Keyed by ID, so a later alert with the same ID replaces the earlier entry.
		store.put(this.getID(), this);
	}
	
	public void copyTriggeredStateFrom(Alert alert) {
		this.triggeredState = alert.triggeredState;
		this.lastStateChange = alert.lastStateChange;
		this.nextStateReport = alert.nextStateReport;
		if (CentralDebugging.ALERT_STATE_VERBOSE) System.out.println("[" + getPrefix() + "] " + getName() + " pulled next state report time " + alert.nextStateReport);
		// A change of active status discards the copied state: it is set to reset, the change time
		// restarts, and nextStateReport 0 makes the next reportState call fire at once.
		if (alert.isActive() != this.isActive()) {
			if (CentralDebugging.ALERT_STATE_VERBOSE) System.out.println("[" + getPrefix() + "] " + getName() + " update of active status, will report asap");
			this.triggeredState = RESET;
			this.lastStateChange = SafeClock.currentTimeMillis();
			this.nextStateReport = 0L;
		}
	}
	
	public long getStateAgeMS() {
		return SafeClock.currentTimeMillis() - lastStateChange;
	}
	
	private long lastStateReport = 0;
	/**
	 * Starts at construction time, so a new alert's first report is scheduled as if its state had
	 * just changed.
	 */
	private long lastStateChange = SafeClock.currentTimeMillis();
	
	private boolean triggeredState = false;
	
	/**
	 * 0 means a report is already due.
	 */
	private long nextStateReport = 0L;
	
	private boolean amThreshold() {
		// Anything that is not a BasicAlert is treated as a threshold.
		return !(this instanceof BasicAlert);
	}
	
	protected final static boolean TRIGGERED = true, RESET = !TRIGGERED;
	
	protected void updateTriggeredState(boolean triggered) {
		// Thresholds report on every sample even when unchanged; a BasicAlert reports only when
		// the sampled value differs. Because each report here resets lastStateChange, a threshold
		// sampled often keeps scheduling its next re-report 20 seconds out.
		boolean willReportState = triggered != this.triggeredState || this.amThreshold();
		
		if (this.amThreshold()) {
			if (CentralDebugging.ALERT_STATE_VERBOSE) System.out.println("[" + getPrefix() + "] " + getName() + " (" + (willReportState ? "will report state NOW" : "state is consistent, no report required") + ") (state update: sampled=" + triggered + " vs ongoing=" + triggeredState + ", threshold=" + this.amThreshold() + ")");
		} else {
			if (CentralDebugging.ALERT_STATE_VERBOSE) System.out.println("[" + getPrefix() + "] " + getName() + " (threshold) (state update: sampled=" + triggered + " vs ongoing=" + triggeredState + ", threshold=" + this.amThreshold() + ")");

		}
		
		if (willReportState) {
			this.triggeredState = triggered;
			lastStateChange = SafeClock.currentTimeMillis();
			if (CentralDebugging.ALERT_STATE_VERBOSE)System.out.println("[" + getPrefix() + "] " + getName() + " requesting state report (ongoing state now=" + triggeredState + ")");
			reportState(true);
		}
	}
	
	public long getLastStateReportAge() {
		return SafeClock.currentTimeMillis() - this.lastStateReport;
	}
	
	public long getNextStateReportWait() {
		return this.nextStateReport - SafeClock.currentTimeMillis();
	}
	
	private void reportState(boolean force) {
		if(CentralDebugging.ALERT_STATE_VERBOSE)System.out.println("[" + getPrefix() + "] " + getName() + " " + getLastStateReportAge() + " since last state report, " + getNextStateReportWait() + " until next.");
		
		if (force && CentralDebugging.ALERT_STATE_VERBOSE) System.out.println("[" + getPrefix() + "] " + getName() + " Forcing a report of state (this is a state CHANGE).");
		// A forced report passes only while active; an inactive alert, or an unforced call, waits
		// until nextStateReport has passed. Example: inactive, force true, nextStateReport ten
		// seconds ahead: nothing is sent.
		if ((isActive() && force) || SafeClock.currentTimeMillis() > nextStateReport) {
			if (CentralDebugging.ALERT_STATE_VERBOSE) System.out.println("[" + getPrefix() + "] " + getName() + " reporting state (active=" + isActive() + ") (triggered=" + triggeredState + ") (required=" + force + ") (nextReport=" + nextStateReport + ")");
			if (CentralDebugging.SG_ALERTS) {
				if (this instanceof BasicAlert) System.out.println("[BasicAlert] " + getName() + " (" + getID() + ") reporting state to server as " + (this.triggeredState ? "TRIGGERED" : "RESET"));
			}
			lastStateReport = SafeClock.currentTimeMillis();
			// Inactive alerts always report reset, whatever triggeredState holds.
			if (!isActive()) {
				System.out.println("[" + getPrefix() + "] " + getName() + " inactive, reporting state as reset");
				GlobalEvents.get().alertReset(this);
			} else {
				if (this.triggeredState) {
					if (CentralDebugging.ALERT_STATE_VERBOSE) System.out.println("[" + getPrefix() + "] " + getName() + " reporting triggered event");
					GlobalEvents.get().alertTriggered(this);
				} else {
					if (CentralDebugging.ALERT_STATE_VERBOSE) System.out.println("[" + getPrefix() + "] " + getName() + " reporting reset event");
					GlobalEvents.get().alertReset(this);
				}
			}
			// the longer the state has been stable, the longer until the next re-report
			long tSince = SafeClock.currentTimeMillis() - lastStateChange;
			// Example: a state that changed 30 seconds ago falls in the second band, so the next
			// report is due 60 seconds from now; one stable for 10 minutes gets a 10 minute gap.
			if (tSince < 15 * 1000L) {
				this.nextStateReport = SafeClock.currentTimeMillis() + (20 * 1000L);
			} else if (tSince < 60 * 1000L) {
				this.nextStateReport = SafeClock.currentTimeMillis() + (60 * 1000L);
			} else if (tSince < 5 * 60 * 1000L) {
				this.nextStateReport = SafeClock.currentTimeMillis() + (5 * 60 * 1000L);
			} else {
				this.nextStateReport = SafeClock.currentTimeMillis() + (10 * 60 * 1000L);
			}
			if(CentralDebugging.ALERT_STATE_VERBOSE)System.out.println("[" + getPrefix() + "] " + getName() + " next report due in " + (nextStateReport - SafeClock.currentTimeMillis()));
		}
	}

	/**
	 * Empty AlertInput hooks; subclasses override only the inputs they react to.
	 */
	@Override
	public void securityStats(ArrayList<SecurityProduct> secs) {
	}

	@Override
	public void machineStats(Stats stats) {
	}

	@Override
	public void timePassed() {
		if (CentralDebugging.ALERT_STATE_VERBOSE)System.out.println("[" + getPrefix() + "] " + getName() + " pushing current state in case re-notification required");
		// Unforced, so it only re-sends the current state once the back-off time has passed.
		reportState(false);
	}

	@Override
	public void alertTriggered(Alert alert) {
	}

	@Override
	public void alertReset(Alert alert) {
	}
	
	/**
	 * Demo harness that loops forever and never returns.
	 */
	public static void main(String[] args) throws Exception {
		TimerEventSource secs = new TimerEventSource();
		secs.setName("MyTimer");
		
		CPUThreshold cpuHigh = new CPUThreshold();
		cpuHigh.setName("CPU High");
		cpuHigh.setTriggerPercent(75.0);
		cpuHigh.setTriggerOnOver(true);
		
		CPUThreshold cpuLow = new CPUThreshold();
		cpuLow.setName("CPU Low");
		cpuLow.setTriggerOnOver(false);
		cpuLow.setTriggerPercent(50.0);
		
		ArrayList<AlertInput> list = new ArrayList<AlertInput>();
		list.add(secs);
		list.add(cpuHigh);
		list.add(cpuLow);
		GlobalEvents.get().setAllAlerts(list);
		
		// feed a cycling fake CPU load once a second
		int pc = 70;
		while (true) {
			Thread.sleep(1000L);
			System.out.println("CPU: " + pc + "%");
			Stats stats = new FakeStats(pc);
			GlobalEvents.get().machineStats(stats);
			// The load runs 70 to 99, wraps to 0 and climbs again, crossing the 75 percent and 50
			// percent trigger points in each cycle.
			if (++pc == 100) {
				pc = 0;
			}
		}
	}
	
	/**
	 * Stats stub that sets only the CPU percentage; its update and kill operations do nothing, and
	 * killProcess returns null.
	 */
	private static class FakeStats extends AbstractStats {
		FakeStats(int cpu) {
			super(true);
			this.cpuPercentage = cpu;
		}

		@Override
		public void update() {
		}

		@Override
		public void updateLight() {
		}

		@Override
		public String killProcess(String pid) {
			return null;
		}

		@Override
		public void killProcessListeningOn(int port, boolean tcp, boolean udp) {
		}

	}
	
}
