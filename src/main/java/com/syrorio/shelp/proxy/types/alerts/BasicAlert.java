/*
 * Combines child alerts into a compound alert with a trigger expression and a reset expression,
 * each a list of groups of children. Children report through alertTriggered and alertReset, which
 * record an on/off flag per child ID in a static map shared by every instance; updateMyState then
 * re-evaluates both expressions to set an internal state and the time it changed. timePassed,
 * called periodically, moves the visible state to match the internal one only after it has held
 * longer than triggerMS or resetMS. Inputs, ticks and notifications are forwarded to every child,
 * and the settings are serialised as two nested messages after the base alert's fields.
 */
package com.syrorio.shelp.proxy.types.alerts;

import com.syrorio.CentralDebugging;
import com.syrorio.nodelink.utils.SafeClock;
import com.syrorio.shelp.common.Language;
import com.syrorio.shelp.proxy.types.Alert;
import com.syrorio.shelp.proxy.types.AlertInput;
import com.syrorio.shelp.proxy.types.TrackedAlert;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;

import valriza.message.Message;
import utils.osstats.Stats;
import utils.osstats.av.SecurityProduct;

/**
 * A compound alert which has a sequence of data-input alerts (e.g. cpu > 75%, diskuse > 50%) - 1 for trigger, 1 for reset
 * 
 * The individual alerts have simple boolean state (during, or not during, threshold breaching)
 * 
 */
public class BasicAlert extends Alert implements TrackedAlert, AlertInput {
	/**
	 * Unique identifier for this type of alert
	 */
	public static final String ID = "BasicAlert";

	public BasicAlert() {
		// The visible state starts inactive unless Alert reports read-only mode.
		if (!Alert.isReadOnly())
			setActive(false);
	}

	public String toString() {
		return toString(0);
	}

	public String toString(int indent) {
		StringBuffer sb = new StringBuffer();
		sb.append(super.toString(indent));

		indent(sb, indent).append("  Trigger time : " + triggerMS).append('\n');
		indent(sb, indent).append("  Trigger logic : " + (triggerIntraGroupsAND ? "AND" : "OR")).append('\n');
		// Each group prints its size, then its children indented four more places; reset groups
		// follow in the same layout.
		for (ArrayList<Alert> group : triggerIDs) {
			indent(sb, indent).append("  Trigger threshold Group (" + group.size() + ")").append('\n');
			for (Alert trigger : group) {
				if (trigger instanceof Alert)
					sb.append(trigger.toString(indent + 4)).append('\n');
			}
		}

		indent(sb, indent).append("  Reset time : " + resetMS).append('\n');
		indent(sb, indent).append("  Reset logic : " + (resetIntraGroupsAND ? "AND" : "OR")).append('\n');
		for (ArrayList<Alert> group : resetIDs) {
			indent(sb, indent).append("  Reset threshold Group (" + group.size() + ")").append('\n');
			for (Alert reset : group) {
				if (reset instanceof Alert)
					sb.append(reset.toString(indent + 4)).append('\n');
			}
		}

		return sb.toString();
	}

	/***
	 * Internal (pre-delay) state and the time it last changed
	 */
	long myStateTime = SafeClock.currentTimeMillis();
	/**
	 * Set when construction starts, so with no notifications the first timePassed after resetMS
	 * (30000 ms by default) already reports the reset state.
	 */
	boolean myState = false;
	
	@Override
	public void storeTriggeredStateInto(HashMap<String /*id*/, Alert> store) {
		super.storeTriggeredStateInto(store);

		// Descend tree
		HashMap<String, Alert> mine = getSubAlertsMap();
		// The ID-keyed map means a child present more than once is descended into only once.
		for (Iterator<String> it = mine.keySet().iterator(); it.hasNext(); ) {
			String id = it.next();
			Alert myAlert = mine.get(id);
			myAlert.storeTriggeredStateInto(store);
		}
	}
	
	@Override
	public void copyTriggeredStateFrom(Alert alert) {
		// Basic state for this
		super.copyTriggeredStateFrom(alert);
		// Throws ClassCastException unless the source is also a BasicAlert.
		BasicAlert ba = (BasicAlert)alert;
		this.myStateTime = ba.myStateTime; // TODO - what if trigger time for this has been adjusted?
		this.myState = ba.myState;
		
		// Descend tree
		HashMap<String, Alert> mine = getSubAlertsMap();
		HashMap<String, Alert> theirs = ((BasicAlert)alert).getSubAlertsMap();
		// Children are matched by ID, and a child with no counterpart in the source keeps its own
		// state.
		for (Iterator<String> it = mine.keySet().iterator(); it.hasNext(); ) {
			String id = it.next();
			Alert theirAlert = theirs.get(id);
			if (theirAlert != null) {
				Alert myAlert = mine.get(id);
				myAlert.copyTriggeredStateFrom(theirAlert);
			}
		}
	}

	private HashMap<String, Alert> getSubAlertsMap() {
		HashMap<String, Alert> map = new HashMap<String, Alert>();
		for (ArrayList<Alert> triggers : triggerIDs)
			for (Alert alert : triggers)
				map.put(alert.getID(), alert);
		for (ArrayList<Alert> resets : resetIDs)
			for (Alert alert : resets)
				map.put(alert.getID(), alert);
		return map;
	}
	
	/**
	 * @return all threshold children
	 */
	public ArrayList<Alert> getAllSubAlerts() {
		// Unlike getSubAlertsMap this keeps duplicates, triggers first and then resets.
		ArrayList<Alert> tmp = new ArrayList<Alert>();
		for (ArrayList<Alert> triggers : triggerIDs)
			for (Alert alert : triggers)
				tmp.add(alert);
		for (ArrayList<Alert> resets : resetIDs)
			for (Alert alert : resets)
				tmp.add(alert);
		return tmp;
	}

	boolean triggerIntraGroupsAND = false;
	boolean resetIntraGroupsAND = false;
	
	/**
	 * Outer list holds groups, inner lists hold the children of one group; an empty outer list is
	 * a valid setting.
	 */
	ArrayList<ArrayList<Alert>> triggerIDs = new ArrayList<ArrayList<Alert>>();
	ArrayList<ArrayList<Alert>> resetIDs = new ArrayList<ArrayList<Alert>>();

	long triggerMS = 30000L;
	long resetMS = 30000L;

	/**
	 * The given list is stored without copying, so later changes by the caller alter the
	 * expression.
	 */
	public void setTrigger(boolean intraGroupsAND, ArrayList<ArrayList<Alert>> triggers, long ms) {
		this.triggerIntraGroupsAND = intraGroupsAND;
		this.triggerIDs = triggers;
		this.triggerMS = ms;
	}

	public void setReset(boolean intraGroupsAND, ArrayList<ArrayList<Alert>> resets, long ms) {
		this.resetIntraGroupsAND = intraGroupsAND;
		this.resetIDs = resets;
		this.resetMS = ms;
	}

	/**
	 * Trace: triggering TRIG-1 makes the single AND trigger group true, so the internal state
	 * turns on; after 100 ms, which exceeds the 10 ms delay, timePassed makes it visible.
	 * Resetting TRIG-1 and triggering RESET-1 then turns it off the same way.
	 */
	public static void main(String[] args) throws Exception {
		CentralDebugging.ALERT_BASIC_ALERT_LOGIC = true;
		CentralDebugging.ALERT_BASIC_ALERT = true;

		// Test state machinery for BasicAlert
		BasicAlert ba = new BasicAlert();
		ba.setName("BASIC");

		FakeAlert f1 = new FakeAlert();
		FakeAlert f2 = new FakeAlert();
		f1.setName("TRIG-1");
		f2.setName("RESET-1");

		ArrayList<ArrayList<Alert>> trigs = new ArrayList<ArrayList<Alert>>();
		ArrayList<ArrayList<Alert>> resets = new ArrayList<ArrayList<Alert>>();

		ArrayList<Alert> a1 = new ArrayList<Alert>();
		ArrayList<Alert> a2 = new ArrayList<Alert>();
		a1.add(f1); a2.add(f2); trigs.add(a1); resets.add(a2);

		ba.setTrigger(true, trigs, 10);
		ba.setReset(true, resets, 10);

		ba.alertTriggered(f1);
		Thread.sleep(100);
		ba.timePassed();

		ba.alertReset(f1);
		ba.alertTriggered(f2);
		Thread.sleep(100);
		ba.timePassed();
	}

	/**
	 * Minimal concrete Alert for the test in main; forceState lets a caller set its visible state
	 * directly.
	 */
	static class FakeAlert extends Alert {
		public String getTypeNameKey() { return null; }
		public boolean canCreateCorollary() { return true; }
		public String getTypeDescKey() { return null; }
		public String getTypeIconKey() { return null; }
		public String getTypeOverlayKey() { return null; }
		@Override
		public String getDefaultName() { return "ERROR"; }
		protected void subFromMessage(Message m) { }
		protected Message subToMessage() { return null; }
		@Override
		public boolean isServerSideOnly() { return false; }

		public void forceState(boolean triggered) {
			updateTriggeredState(triggered);
		}

		@Override
		public Alert createCorollary() {
			return this;
		}
	}

	public long getTriggerTimeMS() { return triggerMS; }
	public long getResetTimeMS() { return resetMS; }
	public boolean getTriggerIntraGroupsAND() { return triggerIntraGroupsAND; }
	public boolean getResetIntraGroupsAND() { return resetIntraGroupsAND; }
	public ArrayList<ArrayList<Alert>> getTriggers() { return triggerIDs; }
	public ArrayList<ArrayList<Alert>> getResets() { return resetIDs; }

	private AlertIterator getIt() {
		return new AlertIterator(triggerIDs, resetIDs);
	}
	/**
	 * Flattens triggers then resets into a snapshot when built, so later changes to the groups are
	 * not seen; remove does nothing.
	 */
	static class AlertIterator {
		ArrayList<Alert> all = new ArrayList<Alert>();
		public AlertIterator(ArrayList<ArrayList<Alert>> one, ArrayList<ArrayList<Alert>> two) {
			add(one);
			add(two);
		}
		void add(ArrayList<ArrayList<Alert>> one) {
			for (ArrayList<Alert> list : one) {
				for (Alert alert : list)
					all.add(alert);
			}
		}
		int index = 0;
		public boolean hasNext() { return index < all.size(); }
		public Alert next() { return all.get(index ++); }
		public void remove() { }
	}

	/**
	 * Static, so every BasicAlert reads and writes the same flags, and a child ID that appears
	 * under two compound alerts has one shared state.
	 */
	static Object states_LOCK = new Object();
	static HashMap<String, Boolean> states = new HashMap<String, Boolean>();
	private static boolean getStateOf(String id) {
		Boolean b;
		synchronized (states_LOCK) {
			b = states.get(id);
		}
		// An ID never notified counts as reset.
		if (b == null)
			return false;
		return b.booleanValue();
	}

	private static void setStateOf(String id, boolean triggered) {
		synchronized (states_LOCK) {
			states.put(id, triggered);
		}
	}

	@Override
	public void fromMessage(Message m) {
		// The read order must mirror toMessage: base fields, then a trigger message (delay, AND
		// flag, groups), then a reset message in the same layout.
		super.fromMessage(m);

		Message triga = m.getNextMessage();

		triggerMS = triga.getNextLong();
		triggerIntraGroupsAND = triga.getNextBoolean();
		triggerIDs = listFromMessage(triga.getNextMessage());

		Message reset = m.getNextMessage();
		resetMS = reset.getNextLong();
		resetIntraGroupsAND = reset.getNextBoolean();
		resetIDs = listFromMessage(reset.getNextMessage());
	}

	@Override
	public void toMessage(Message m) {
		super.toMessage(m);

		Message triga = new Message();

		triga.append(triggerMS);
		triga.append(triggerIntraGroupsAND);
		triga.append(listToMessage(triggerIDs));

		Message reset = new Message();

		reset.append(resetMS);
		reset.append(resetIntraGroupsAND);
		reset.append(listToMessage(resetIDs));

		m.append(triga);
		m.append(reset);
	}

	private ArrayList<ArrayList<Alert>> listFromMessage(Message m) {
		ArrayList<ArrayList<Alert>> groups = new ArrayList<ArrayList<Alert>>();
		while (m.hasNext()) {
			Message group = m.getNextMessage();
			ArrayList<Alert> list = new ArrayList<Alert>();
			while (group.hasNext()) {
				Message alert = group.getNextMessage();
				// Each child is rebuilt through ResourceSerialiser, and a group that arrives with
				// no children is dropped.
				list.add(ResourceSerialiser.alertFromMessage(alert));
			}
			if (list.size() > 0)
				groups.add(list);
		}
		return groups;
	}

	private Message listToMessage(ArrayList<ArrayList<Alert>> ids) {
		Message groups = new Message();
		for (ArrayList<Alert> list : ids) {
			Message group = new Message();
			for (Alert alert : list)
				group.append(ResourceSerialiser.alertToMessage(alert));
			// Groups that produced an empty message are left out, so readers see only non-empty
			// groups.
			if (group.length() > 0)
				groups.append(group);
		}
		return groups;
	}

	@Override
	public boolean isServerSideOnly() {
		return false;
	}
	
	@Override
	public void alertReset(Alert sub) {
		boolean isMine = false;
		// Every child gets the notification, not only the one matching sub, so nested compound
		// alerts can update too; isMine only controls logging.
		for (AlertIterator it = getIt(); it.hasNext(); ) {
			Alert child = it.next();
			if (sub.getID().equals(child.getID()))
				isMine = true;
			child.alertReset(sub);
		}
		if (isMine && CentralDebugging.SG_ALERTS) System.out.println("[BasicAlert] Threshold " + getName() + "/" + sub.getName() + " notified state is OFF (reset)");
		// The flag is stored even when sub is not a child here, since the map is keyed only by ID.
		setStateOf(sub.getID(), false);
		updateMyState();
	}

	@Override
	public void alertTriggered(Alert sub) {
		boolean isMine = false;
		for (AlertIterator it = getIt(); it.hasNext(); ) {
			Alert child = it.next();
			if (sub.getID().equals(child.getID()))
				isMine = true;
			child.alertTriggered(sub);
		}
		if (isMine && CentralDebugging.SG_ALERTS) System.out.println("[BasicAlert] Threshold " + getName() + "/" + sub.getName() + " notified state is ON (triggered)");
		setStateOf(sub.getID(), true);
		updateMyState();
	}
	
	private boolean getGroupState(boolean intraGroupsAND, ArrayList<Alert> ids) {
		// An empty group gives true under AND (all stays true) and false under OR (any stays
		// false).
		boolean all = true;
		boolean any = false;
		for (Alert id : ids) {
			if (getStateOf(id.getID())) {
				// triggered
				if (CentralDebugging.ALERT_BASIC_ALERT_THRESHOLDS) System.out.println("[BasicAlert] " + getName() + " state of child " + id.getName() + " is triggered");
				any = true;
			} else {
				// reset
				if (CentralDebugging.ALERT_BASIC_ALERT_THRESHOLDS) System.out.println("[BasicAlert] " + getName() + " state of child " + id.getName() + " is reset");
				all = false;
			}
		}
		boolean groupState;
		// Example: children with states on, off give false under AND and true under OR.
		if (intraGroupsAND) {
			groupState = all;
		} else {
			groupState = any;
		}
		return groupState;
	}
	
	private boolean getExpressionState(boolean intraGroupsAND, ArrayList<ArrayList<Alert>> list) {
		boolean stateTriggered = false;
		// With no groups the result is false when intraGroupsAND is set, because groupsAny stays
		// false, and true otherwise, because groupsAll stays true.
		boolean groupsAll = true;
		boolean groupsAny = false;
		if (CentralDebugging.ALERT_BASIC_ALERT_LOGIC) System.out.println("[AlExpState] Begin (intraGroupsAND=" + intraGroupsAND + ")");
		for (ArrayList<Alert> ids : list) {
			if (getGroupState(intraGroupsAND, ids)) {
				if (CentralDebugging.ALERT_BASIC_ALERT_LOGIC) System.out.println("[AlExpState] Group ON");
				groupsAny = true;
			} else {
				if (CentralDebugging.ALERT_BASIC_ALERT_LOGIC) System.out.println("[AlExpState] Group OFF");
				groupsAll = false;
			}
		}
		// Groups are combined with the opposite operator to the one used within each group
		if (intraGroupsAND) {
			if (CentralDebugging.ALERT_BASIC_ALERT_LOGIC) System.out.println("[AlExpState] Expression is AND of groups");
			// So intraGroupsAND means AND within groups and OR across them. Example: groups (a, b)
			// and (c) with a and b on and c off gives true; with intraGroupsAND false the same
			// states give false.
			stateTriggered = groupsAny;
		} else {
			if (CentralDebugging.ALERT_BASIC_ALERT_LOGIC) System.out.println("[AlExpState] Expression is OR of groups");
			stateTriggered = groupsAll;
		}    
		if (CentralDebugging.ALERT_BASIC_ALERT_LOGIC) System.out.println("[AlExpState] Returning " + stateTriggered);
		return stateTriggered;
	}

	private void updateMyState() {
		if (CentralDebugging.ALERT_BASIC_ALERT_LOGIC) System.out.println("[AlExpState] Init " + triggerIDs.size() + " trigger groups");
		if (CentralDebugging.ALERT_BASIC_ALERT_LOGIC) System.out.println("[AlExpState] Init " + resetIDs.size() + " reset groups");

		boolean amTriggered = getExpressionState(triggerIntraGroupsAND, triggerIDs);
		boolean amReset = getExpressionState(resetIntraGroupsAND, resetIDs);

		
		if (CentralDebugging.ALERT_BASIC_ALERT_THRESHOLDS) System.out.println("[BasicAlert] " + getName() + " checked thresholds (" + amTriggered + "/" + amReset + ")");

		// Triggering wins over resetting; when neither expression holds the previous state is
		// kept. The time is updated only on an actual change, so repeated notifications do not
		// restart the delay.
		if (amTriggered) {
			if (!myState) {
				myState = true;
				myStateTime = SafeClock.currentTimeMillis();
			}
		} else {
			if (amReset) {
				if (myState) {
					myState = false;
					myStateTime = SafeClock.currentTimeMillis();
				}
			}
		}
		if (CentralDebugging.SG_ALERTS) System.out.println("[BasicAlert] " + getName() + " calculated state " + (myState ? "TRIGGERED" : "RESET") + " (amTriggered=" + amTriggered + "/amReset=" + amReset + ")");
	}

	@Override
	public void timePassed() {
		// Children tick before this alert's own delay check.
		for (AlertIterator it = getIt(); it.hasNext(); ) {
			it.next().timePassed();
		}

		long stateAge = SafeClock.currentTimeMillis() - myStateTime;
		if (CentralDebugging.ALERT_BASIC_ALERT) System.out.println("[BasicAlert] " + getName() + " time passed (visibleState=" + isTriggered() + ") (internalState=" + myState + ") (cur=" + stateAge + " vs tr=" + triggerMS + " / re=" + resetMS + ")");
		if (myState) {
			// Strictly greater: with triggerMS 30000 and the change at time 0, nothing happens at
			// 30000 ms and the update comes at 30001 ms. The update is repeated on every later
			// tick while the state holds.
			if (stateAge > triggerMS) {
				if (CentralDebugging.ALERT_BASIC_ALERT) System.out.println("[BasicAlert] " + getName() + " Updating ongoing state to triggered");
				updateTriggeredState(true);
			}
		} else {
			if (stateAge > resetMS) {
				if (CentralDebugging.ALERT_BASIC_ALERT) System.out.println("[BasicAlert] " + getName() + " Updating ongoing state to reset");
				updateTriggeredState(false);
			}
		}

		// The base class tick runs last, after the visible state may have changed.
		super.timePassed();
	}

	@Override
	public void securityStats(ArrayList<SecurityProduct> stats) {
		if (CentralDebugging.ALERT_BASIC_ALERT_INPUTS) System.out.println("[BasicAlert] " + getName() + " Received security stats");
		// Triggers come before resets, and a child listed more than once receives the stats once
		// per listing.
		for (AlertIterator it = getIt(); it.hasNext(); ) {
			Alert alert = it.next();
			if (CentralDebugging.ALERT_BASIC_ALERT_INPUTS) System.out.println("[BasicAlert] " + getName() + " passing stats to " + alert);
			alert.securityStats(stats);
		}
	}

	@Override
	public void machineStats(Stats stats) {
		if (CentralDebugging.ALERT_BASIC_ALERT_INPUTS) System.out.println("[BasicAlert] " + getName() + " Received machine stats");
		for (AlertIterator it = getIt(); it.hasNext(); ) {
			Alert alert = it.next();
			if (CentralDebugging.ALERT_BASIC_ALERT_INPUTS) System.out.println("[BasicAlert] " + getName() + " passing stats to " + alert);
			alert.machineStats(stats);
		}
	}

	/**
	 * Returns null for this type's name, description, icon and overlay keys.
	 */
	@Override
	public String getTypeNameKey() {
		return null;
	}

	@Override
	public String getTypeDescKey() {
		return null;
	}

	@Override
	public String getTypeIconKey() {
		return null;
	}

	@Override
	public String getTypeOverlayKey() {
		return null;
	}

	@Override
	public String getDefaultName() {
		return "ERROR";
	}

	/**
	 * Returns this same instance as its corollary.
	 */
	@Override
	public Alert createCorollary() {
		return this;
	}

	@Override
	public boolean canCreateCorollary() {
		return true;
	}
	
	public String getTriggersAsString() {
		String result = getAlertsAsString(triggerIDs, triggerIntraGroupsAND);
		// An empty result, from no groups or only empty groups, is replaced by the localised none
		// text.
		if (result.length() == 0)
			return Language.get("ALERT_TRIGGERS_NONE");
		return result;
	}
	
	public String getResetsAsString() {
		String result = getAlertsAsString(resetIDs, resetIntraGroupsAND);
		if (result.length() == 0)
			return Language.get("ALERT_RESETS_NONE");
		return result;
	}
	
	private String getAlertsAsString(ArrayList<ArrayList<Alert>> alertIDs, boolean intraGroupAND) {
		StringBuffer buffer = new StringBuffer();
	    // Groups are joined by the opposite word to the one used inside each group, matching
	    // getExpressionState. Example: groups (A, B) and (C) with intraGroupAND true give " (A AND
	    // B)  OR C" using the localised words.
	    for (int i=0; i< alertIDs.size(); i++) {
	    	if (i>0)
	    		buffer.append(" ").append(!intraGroupAND ? Language.get("AND") : Language.get("OR")).append(" ");
	    	ArrayList<Alert> group = alertIDs.get(i);
	    	// Only groups with more than one child are bracketed.
	    	if (group.size()>1)
	    		buffer.append(" (");
	    	for (int j=0; j<group.size(); j++) {
	    		Alert alert = group.get(j);
	    		if (j>0)
	    			buffer.append(" ").append(intraGroupAND ? Language.get("AND") : Language.get("OR")).append(" ");
	    		buffer.append(alert.getName());
	    	}
	    	if (group.size()>1)
	    		buffer.append(") ");
	    }

	    return buffer.toString();
	}

}
