/*
 * Holds an alert's identity and report state: a random "AL-" ID, name, modification clock,
 * corollary master ID, and active and triggered flags. It writes this state to a Message in a
 * fixed field order and writes ID and name as XML. Subclasses call updateTriggeredState when they
 * sample a condition, and timePassed gives a periodic nudge; both go through reportState.
 * reportState fires alertTriggered or alertReset on GlobalEvents and schedules the next repeat
 * report. A BasicAlert keeps its own active flag, while every other subclass counts as a threshold
 * that is always active and reports on every update. A static read-only switch makes several
 * setters return without effect.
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

import utils.message.Message;
import utils.message.TypedMap;
import utils.osstats.AbstractStats;
import utils.osstats.Stats;
import utils.osstats.av.SecurityProduct;
import utils.xml.XML14Util;

public abstract class Alert extends VersionType implements FastXMLInterface,
		TypeUtil.XMLListener, AlertInput {

	/**
	 * Shared by every alert in the process; while true, the setters that check readOnlyAlerts
	 * leave the object unchanged.
	 */
	private static boolean READ_ONLY_ALERTS = false;
	
	public static void setReadOnlyAlerts(boolean ro) {
		READ_ONLY_ALERTS = ro;
	}
	
	/**
	 * Counts warning stack traces so that at most 10 are printed however many blocked writes
	 * follow.
	 */
	private static int RO_FAILS = 0;
	
	public static boolean isReadOnly() {
		return READ_ONLY_ALERTS;
	}
	
	abstract public String getReason();
	public String getShortReason() {
		return getReason(); // default
	}
	
	/**
	 * Setters call this as a guard. It returns the flag and, while the flag is set, prints a stack
	 * trace for each of the first 10 calls only.
	 */
	public static boolean readOnlyAlerts() {
		if (READ_ONLY_ALERTS) {
			if (RO_FAILS < 10)
			{
				RO_FAILS++;
				new Exception("Warning: read only alert modification attempted").printStackTrace();
			}
		}
		return READ_ONLY_ALERTS;
	}
	
	public ArrayList<String> getContextKeys() {
		// Need to study the type more to know
		return new ArrayList<String>();
	}
	
	public TypedMap getContext() {
		// Need to study the type more to know
		return new TypedMap();
	}
	
	public ArrayList<Alert> getAllSubAlerts() {
		return new ArrayList<Alert>();
	}

	/**
	 * Every new instance gets a fresh random ID; fromMessage, importIDfrom and handleXMLElement
	 * can overwrite it later.
	 */
	String alertID = nextID();
	String alertName;
	/**
	 * Stays 0 until updateModifiedClock or fromMessage sets it from the registry clock.
	 */
	long modifiedClock = 0;
	
	private boolean active = true;

	private boolean usingDefaultName = true;
	/**
	 * An empty or null value means the alert is not a corollary, which is the rule amCorollary
	 * checks.
	 */
	String masterID = "";
	Alert parent;
	
	/**
	 * Any class other than BasicAlert reports active no matter what the field holds.
	 */
	public boolean isActive() {
		if (this instanceof BasicAlert)
		{
			return this.active;	
		}
		else
		   return true;
	}

	public void setActive(boolean active) {
		if (readOnlyAlerts())
			return;
		
		// A non-BasicAlert can never be made inactive; false is ignored.
		if (this instanceof BasicAlert)
			this.active = active;
		else
			this.active = true; // ALWAYS TRUE, is either true  or am threshold
	}

	public void importIDfrom(Alert a) {
		if (readOnlyAlerts())
			return;
		
		this.alertID = a.alertID;
	}

	/** marks this alert as a corollary of the specified master alertID */
	public void setIsCorollaryFor(String alertID) {
		if (readOnlyAlerts())
			return;
		
		masterID = alertID;
	}
	
	public String isCorollaryFor() {
		return masterID;
	}
	
	public boolean amCorollary() {
		if (masterID == null || masterID.length() == 0)
			return false;
		return true;
	}

	public void setUsingDefaultName(boolean usingDefaultName) {
		if (readOnlyAlerts())
			return;
		
		this.usingDefaultName = usingDefaultName;
	}

	public boolean isUsingDefaultName() {
		return usingDefaultName;
	}

	/**
	 * assign a new value from the registry clock to the alert's modified clock
	 */
	public void updateModifiedClock(AlertRegistryAPI arcli) {
		if (readOnlyAlerts())
			return;
		
		// Alerts take their clock value from the registry, so modified clocks compare only against
		// values issued by the same registry.
		modifiedClock = arcli.getClock().updateClock();
	}

	public long getModifiedClock() {
		return modifiedClock;
	}

	/** return true if this type Supports the creation of corollaries */
	public abstract boolean canCreateCorollary();

	/** get a nice, human type name for this alert */
	public abstract String getTypeNameKey();
	
	public abstract String getTypeDescKey();

	/** key for icon */
	public abstract String getTypeIconKey();

	/** key for icon overlay */
	public abstract String getTypeOverlayKey();

	/** return true if this alert type must be run on the server */
	public abstract boolean isServerSideOnly();

	/** create a corollary for this alert */
	public abstract Alert createCorollary();

	/**
	 * create the default name for this alert, used when no custom name is
	 * specified
	 */
	public abstract String getDefaultName();

	/**
	 * clone this alert and return it, but with the ID reset to a new ID.
	 */
	public Alert cloneWithNewID() {
		// Copies by serialising to a Message and reading it back, so the copy holds only what
		// toMessage writes. When alerts are read-only the copy keeps the original's ID.
		Alert dup = ResourceSerialiser.alertFromMessage(ResourceSerialiser
				.alertToMessage(this));
		if (readOnlyAlerts() == false)
		{
			dup.alertID = nextID();
		}
		else
			System.out.println("[Alerts] ***WARNING: alert clone with new ID was attempted but alerts are read only");
		return dup;
	}

	/**
	 * Assumes a three-character prefix, so "AL-42" gives 42. A shorter string throws
	 * StringIndexOutOfBoundsException, and a non-numeric rest throws NumberFormatException.
	 */
	public static long alertIDtoLong(String id) {
		// strip off the AL-
		id = id.substring(3);
		// convert to long
		return Long.parseLong(id);
	}

	public static String longToAlertID(long val) {
		return "AL-" + val;
	}

	public static String nextID() {
		// The suffix is the absolute value of a secure-random long, so alertIDtoLong can parse it
		// back.
		return "AL-"+Math.abs(BCUtil.getSecureRandom().nextLong());
	}

	public String getID() {
		return alertID;
	}

	public void setName(String name) {
		if (readOnlyAlerts())
			return;
		
		this.alertName = name;
	}

	public void setParent(Alert parent) {
		this.parent = parent;
	}

	/**
	 * Goes up one level only, using the parent's name and not its path: a parent "Server" and a
	 * name "CPU High" give "Server/CPU High".
	 */
	public String getPath() {
		if (parent == null)
			return getName();
		else
			return parent.getName() + "/" + getName();
	}

	public String getName() {
		return alertName;
	}

	/**
	 * STANDARD MESSAGE CALL METHOD AND UTILS
	 */

	public void fromMessage(Message m) {
		// Reads must match the order toMessage writes: version, ID, name, clock, default-name
		// flag, master ID, then state.
		version = m.getNextByte();
		alertID = m.getNextString();
		alertName = m.getNextString();
		modifiedClock = m.getNextLong();
		usingDefaultName = m.getNextBoolean();
		masterID = m.getNextString();
		
			// type 4: nested message holding active and triggered state
			if (m.getNextType() == 4)
			{
				// When this nested form is absent, the next value is read as a bare active flag
				// and triggeredState keeps its current value.
				Message ss = m.getNextMessage();
				active = ss.getNextBoolean();
				triggeredState = ss.getNextBoolean();
			}
			else
			   active = m.getNextBoolean();
		
	}

	public void toMessage(Message m) {
		m.append(version);
		m.append(alertID);
		// A null name is still written, as a null string, so the field positions fromMessage
		// expects do not shift.
		if (alertName != null)
			m.append(alertName.toString());
		else
			m.append((String) null);
		m.append(modifiedClock);
		m.append(usingDefaultName);
		m.append(masterID);
		// RESERVER FOR FUTURE BACK COMPAT upgrades if needed :)
		Message expand = new Message();
		// STORE STATE IN SECONDARY INFO
		expand.append(active);
		expand.append(triggeredState);
		// Active and triggered travel inside one nested message, which fromMessage recognises by
		// its type tag.
		m.append(expand);
	}

	public static Alert createTestAlert() {
		Random r = new Random();
		Alert a = null;

		a = new BasicAlert();
		a.setName("Alert " + r.nextInt(100));

		return a;
	}

	/**
	 * Only AlertID and AlertName are taken; any other element is ignored, and the name is
	 * XML-unescaped.
	 */
	public void handleXMLElement(String element, String payload,
			String parameter) {
		if (element.equals("AlertID"))
			alertID = payload;
		else if (element.equals("AlertName"))
			alertName = XML14Util.unescape(payload);
	}

	public String getRootTag() {
		return "Alert";
	}

	public String toXML() {
		return toXML(0);
	}

	protected StringBuffer indent(StringBuffer sb, int indent) {
		for (int i = 0; i < indent; i++) {
			sb.append(' ');
		}
		return sb;
	}

	public String toString() {
		return toString(0);
	}

	/**
	 * Triggered state is not included in this dump.
	 */
	public String toString(int indent) {
		StringBuffer b = new StringBuffer();
		indent(b, indent).append("Alert: " + getName()).append(" (")
				.append(getID()).append(") (v" + version + ")").append('\n');
		indent(b, indent).append("  Clock: " + getModifiedClock()).append('\n');
		indent(b, indent).append("  DefName: " + usingDefaultName).append(
				'\n');
		indent(b, indent).append("  MasterID: " + masterID).append('\n');
		indent(b, indent).append("  Active: " + active).append('\n');
		return b.toString();
	}

	public String toXML(int tabs) {
		StringBuffer xml = new StringBuffer();
		toXML(xml, tabs);
		return xml.toString();
	}

	/**
	 * Writes only the ID and the name, and leaves out the AlertName element when the name is null.
	 */
	public void toXML(StringBuffer xml, int tabs) {
		String tab = TypeUtil.getTabString(tabs);
		xml.append(tab).append("<" + getRootTag() + ">\n");
		TypeUtil.append(xml, "AlertID", alertID, tabs + 1);
		if (alertName != null)
			TypeUtil.append(xml, "AlertName", alertName.toString(), tabs + 1);
		xml.append(tab).append("</" + getRootTag() + ">\n");
	}

	/**
	 * handling of alert state reporting
	 */
	public boolean isTriggered() {
		return triggeredState;
	}
	
	public void setTriggeredState(boolean st) {
		triggeredState = st;
	}
	
	protected String getPrefix() {
		if (amThreshold())
			return "ThresholdState";
		else
			return "AlertState";
	}

	/**
	 * Keyed by ID, so an alert stored later with the same ID replaces the earlier one in the map.
	 */
	public void storeTriggeredStateInto(HashMap<String, Alert> hm) {
		hm.put(getID(), this);
	}
	
	public void initialiseNewTriggeredState() {
		triggeredState = false;
		lastStateChange = 0;
		nextStateReport = 0;
	}
	
	/**
	 * Carries report timing across when an alert object is replaced. If the active status differs,
	 * state resets to untriggered with the change time set to now. nextStateReport becomes 0, so
	 * the next reportState call is already overdue and reports at once.
	 */
	public void copyTriggeredStateFrom(Alert old) {
		// copy old state across
		triggeredState = old.triggeredState;
		lastStateChange = old.lastStateChange;
		nextStateReport = old.nextStateReport;
		if (CentralDebugging.ALERT_STATE_VERBOSE)
			System.out.println("["+getPrefix()+"] "+getName()+" pulled next state report time "+old.nextStateReport);
		
		if (old.isActive() != this.isActive())
		{
			if (CentralDebugging.ALERT_STATE_VERBOSE)
			   System.out.println("["+getPrefix()+"] "+getName()+" update of active status, will report asap");
			triggeredState = false;
			lastStateChange = SafeClock.currentTimeMillis();
			nextStateReport = 0;
		}
	}
	
	public long getStateAgeMS() {
		return SafeClock.currentTimeMillis() - lastStateChange;
	}

	private long lastStateReport = 0;
	/**
	 * Starts at construction time, so a new alert's state age counts from its creation until the
	 * first change.
	 */
	private long lastStateChange = SafeClock.currentTimeMillis();
	private boolean triggeredState = false;
	/**
	 * An absolute time in milliseconds; reportState reports unforced only once the clock passes
	 * it.
	 */
	private long nextStateReport = 0; // when to report an on state (ongoing state)
	protected static final boolean TRIGGERED = true;
	protected static final boolean RESET = false;

	/**
	 * Any alert that is not a BasicAlert is handled as a threshold.
	 */
	private boolean amThreshold()
	  {
		return (this instanceof BasicAlert) == false;
	  }
	
	/** triggered is true if the alert is now triggered, false if it is now off. Will not cause an ongoing state report unless the state actually changes (thresholds always report) */
	protected void updateTriggeredState(boolean triggered) {
		// A BasicAlert reports only when the sampled value differs from the stored state; a
		// threshold reports on every call.
		boolean reportTrigg = triggered != triggeredState || amThreshold();
		
		if (amThreshold()) {
			if (CentralDebugging.ALERT_STATE_VERBOSE)
				System.out.println("["+getPrefix()+"] Threshold "+this.getPath()+" updated state as "+(triggered ? "on / triggered" : "off / reset"));
		} else {
			if (CentralDebugging.ALERT_STATE_VERBOSE)
			  System.out.println("["+getPrefix()+"] "+getName()+" (state update: sampled="+triggered+" vs ongoing="+triggeredState+")");
		}
		
		if (reportTrigg) {
			triggeredState = triggered;
			lastStateChange = SafeClock.currentTimeMillis();
			
			if (amThreshold() == false && CentralDebugging.ALERT_STATE_VERBOSE)
				System.out.println("["+getPrefix()+"] "+getName()+" requesting state report (ongoing state now="+triggeredState+")");
			// Forced, so an active alert reports now even if its next scheduled report has not
			// arrived.
			reportState(true);
		}
	}
	
	public long getLastStateReportAge() {
		return SafeClock.currentTimeMillis() - lastStateReport;
	}
	
	public long getNextStateReportWait() {
		return nextStateReport - SafeClock.currentTimeMillis();
	}
	
	private void reportState(boolean forceReport) {
		
		if (amThreshold() == false)
		{
			if (CentralDebugging.ALERT_STATE_VERBOSE)
				System.out.println("["+getPrefix()+"] "+getName()+" "+getLastStateReportAge()+" since last state report, "+getNextStateReportWait()+" until next.");
			if (forceReport && CentralDebugging.ALERT_STATE_VERBOSE)
				System.out.println("["+getPrefix()+"] "+getName()+" Forcing a report of state (this is a state CHANGE).");
		}
		
		// Reports when the alert is active and the report is forced, or when the scheduled time
		// has passed. A forced report on an inactive alert waits for the schedule, unless
		// nextStateReport is still 0.
		if ( (isActive()  && forceReport) || (SafeClock.currentTimeMillis() > this.nextStateReport)) {

			if (amThreshold() == false)
			  {
				if (CentralDebugging.SG_ALERTS || CentralDebugging.ALERT_STATE_VERBOSE)
				   System.out.println("[BasicAlert] "+getName()+" ("+getID()+") "+
				  		"reporting state to server as "+(triggeredState ? "TRIGGERED" : "RESET")+" (active="+isActive()+", required="+forceReport+", nextReport="+nextStateReport+")");
			  }
			
			  lastStateReport = SafeClock.currentTimeMillis();

			// TODO: if active = false, state should be handled by the active state such as off state.

			  if (isActive() == false)
			  {
				    if (amThreshold()) {
						System.out.println("["+getPrefix()+"] "+getPath()+" is inactive, therefore off / reset");
				    } else {
						System.out.println("["+getPrefix()+"] "+getName()+" inactive, reporting state as reset");
				    }
				  	// An inactive alert is always announced as reset, whatever triggeredState
				  	// holds.
				  	GlobalEvents.get().alertReset(this);
			  }
			  else if (triggeredState) {
				if (amThreshold()) {
					if (CentralDebugging.ALERT_STATE_VERBOSE)
					   System.out.println("["+getPrefix()+"] Threshold "+getPath()+" is on / triggered");
			    } else {
					if (CentralDebugging.ALERT_STATE_VERBOSE)
					  System.out.println("["+getPrefix()+"] "+getName()+" reporting triggered event");
				}
				GlobalEvents.get().alertTriggered(this);
			} else {
				if (amThreshold()) {
					if (CentralDebugging.ALERT_STATE_VERBOSE)
					  System.out.println("["+getPrefix()+"] Threshold "+getPath()+" is off / reset");
				} else {
					if (CentralDebugging.ALERT_STATE_VERBOSE)
					  System.out.println("["+getPrefix()+"] "+getName()+" reporting reset event");
				}
				GlobalEvents.get().alertReset(this);
			}

			// TODO: Update this based on whether the reason and trigger state = on
			// the longer the state has been unchanged, the longer until the next report

			long tSince = SafeClock.currentTimeMillis() - lastStateChange;
			// Backs off by how long the state has been stable. A change 10 s ago sets the next
			// report 20 s away, 40 s gives 60 s, 2 minutes gives 5 minutes, and 5 minutes or more
			// gives 10 minutes.
			if (tSince < 1000*15)
				nextStateReport = SafeClock.currentTimeMillis()+1000*20;
			else if (tSince < 1000*60)
				nextStateReport = SafeClock.currentTimeMillis()+1000*60;
			else if (tSince < 1000*300)
				 nextStateReport = SafeClock.currentTimeMillis()+1000*60*5;
			else
			   nextStateReport = SafeClock.currentTimeMillis()+1000*60*10;
			if (amThreshold()==false && CentralDebugging.ALERT_STATE_VERBOSE)
				System.out.println("["+getPrefix()+"] "+getName()+" next report due in "+(nextStateReport-SafeClock.currentTimeMillis()));		
		}
	}
	
	/**
	 * AlertInput callbacks that the base class ignores; only timePassed acts here.
	 */
	public void securityStats(ArrayList<SecurityProduct> products)
	  {
	  }

	public void machineStats(Stats stats) {
	}

	/**
	 * Unforced, so this sends a repeat report only when nextStateReport has passed.
	 */
	public void timePassed() {
		if (CentralDebugging.ALERT_STATE_VERBOSE)
		    System.out.println("["+getPrefix()+"] "+getName()+" pushing current state in case re-notification required");
		reportState(false);
	}

	public void alertTriggered(Alert alert) {
		
	}

	public void alertReset(Alert alert) {
		
	}
	
	/**
	 * Demo that registers a timer and two CPU thresholds with GlobalEvents. It then feeds fake CPU
	 * readings each second, counting up from 70 and wrapping from 99 to 0, and never returns.
	 */
	public static void main(String args[]) throws Exception {
		
		TimerEventSource secs = new TimerEventSource();
		secs.setName("MyTimer");
		
		CPUThreshold cpuHigh = new CPUThreshold();
		cpuHigh.setName("CPU High");
		cpuHigh.setTriggerPercent(75);
		cpuHigh.setTriggerOnOver(true);
		
		CPUThreshold cpuLow = new CPUThreshold();
		cpuLow.setName("CPU Low");
		cpuLow.setTriggerOnOver(false);
		cpuLow.setTriggerPercent(50);
		
		ArrayList<AlertInput> aes = new ArrayList<AlertInput>();
		aes.add(secs);
		aes.add(cpuHigh);
		aes.add(cpuLow);
		GlobalEvents.get().setAllAlerts(aes);
		
		int pc = 70;
		while(true) {
			Thread.sleep(1000);
		    System.out.println("CPU: "+pc+"%");
		    
		    Stats stats = new FakeStats(pc);
		    GlobalEvents.get().machineStats(stats);
		    
		    pc++;
		    if (pc == 100)
		    	pc = 0;
		}
	}
	
	/**
	 * Test stats that carry only a CPU percentage; update and kill operations do nothing.
	 */
	private static class FakeStats extends AbstractStats {

		FakeStats(int cpu) {
			super(true, false);
			cpuPercentage = cpu;
		}
		
		public void update() {
		}

		public void updateLight() {
		}

		public String killProcess(String pid) {
			return null;
		}

		public void killProcessListeningOn(int port, boolean tcp, boolean udp) {
		}
	
	}
}
