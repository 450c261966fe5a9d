/*
 * Combines child alerts ("thresholds"), held as trigger groups and reset groups, into one alert
 * whose visible triggered state changes only after a computed state has held for long enough.
 * Child notifications arrive through alertTriggered and alertReset, which record each child's
 * state, context and reason in static maps shared by every BasicAlert and keyed by alert ID.
 * updateMyState then evaluates both group expressions into instantaneousState and the reason text,
 * and timePassed promotes that state to the visible one once it has lasted longer than triggerMS
 * or resetMS. Input events, time ticks and the group layout are all passed down to the children,
 * triggers first and then resets.
 */
package com.syrorio.shelp.proxy.types.alerts;

import com.syrorio.CentralDebugging;
import com.syrorio.sgateway.RaLoggingMT;
import com.syrorio.shelp.proxy.types.Alert;
import com.syrorio.shelp.proxy.types.TrackedAlert;
import com.syrorio.shelp.utils.software.types.AbstractApplication;
import com.syrorio.shelp.utils.software.types.AbstractUpdate;
import com.syrorio.shelp.utils.software.types.software.Software;

import java.util.ArrayList;
import java.util.HashMap;

import valriza.message.Message;

import utils.message.typedmap.TypedMap;
import utils.osstats.Stats;
import utils.osstats.av.SecurityProduct;
import utils.progtools.clock.TimingClock;
import utils.switches.LocalSwitches;

public class BasicAlert extends Alert implements TrackedAlert {
	public BasicAlert() {
		// New alerts start inactive, but a read-only instance is left as the superclass set it.
		if (!isReadOnly()) {
			setActive(false); // default are false
		}
	}

	/**
	 * Keys under which updateMyState stores the long and short reason text in context; getReason
	 * reads the long one.
	 */
	public static String KEY_OVERALL_REASON = "${CONTEXT_KEY_REASON}";
	public static String KEY_SHORT_REASON = "${CONTEXT_KEY_SHORT_REASON}"; // short reason

	@Override
	public String getReason() {
		return context.getString(KEY_OVERALL_REASON);
	}

	/**
	 * Holds this alert's own reason entries; getContext merges the children's contexts on top of
	 * it when a caller asks.
	 */
	TypedMap context = new TypedMap();

	@Override
	public TypedMap getContext() {
		// Starts from a map rebuilt from the message form of context, then adds every child's
		// context. A child key that already exists gets the first free numeric suffix: if "cpu"
		// and "cpu.1" are present, the next "cpu" is stored as "cpu.2".
		TypedMap map = TypedMap.fromMessage(context.toMessage());

		AlertIterator it = getIt();
		while (it.hasNext()) {
			Alert sub = it.next();
			TypedMap submap = getContextFor(sub.getID());
			String[] keys = submap.getAllKeys();
			for (String key : keys) {
				String orig = key;
				int add = 1;
				if ( map.contains(key)) {
					// find the first free numbered suffix for a clashing key
					while (map.contains(key + "." + add)) {
						add++;
					}
					key = key + "." + add;
				}
				map.setString(key, submap.getString(orig));
			}

			map.setString("DecisionDebugging", getDebugContext());
			map.setString("RemoteAccessSGID", sgID);
		}

		return map;
	}

	@Override
	public String toString() {
		return toString(0);
	}

	@Override
	public String toString(int indent) {
		// Prints the base description, then each trigger group and each reset group with its
		// children nested four columns deeper.
		StringBuffer sb = new StringBuffer();
		sb.append(super.toString(indent));

		indent(sb, indent).append("  Trigger time : ").append(triggerMS).append('\n');
		indent(sb, indent).append("  Trigger logic : ").append(triggerIntraGroupsAND ? "AND" : "OR").append('\n');
		for (ArrayList<Alert> group : triggerIDs) {
			indent(sb, indent).append("  Trigger threshold Group (").append(group.size()).append(")").append('\n');
			for (Alert trigger : group) {
				if (trigger instanceof Alert) {
					sb.append(((Alert) trigger).toString(indent+4)).append('\n');
				}
			}
		}

		indent(sb, indent).append("  Reset time : ").append(resetMS).append('\n');
		indent(sb, indent).append("  Reset logic : ").append(resetIntraGroupsAND ? "AND" : "OR").append('\n');
		for (ArrayList<Alert> group : resetIDs) {
			indent(sb, indent).append("  Reset threshold Group (").append(group.size()).append(")").append('\n');
			for (Alert reset : group) {
				if (reset instanceof Alert) {
					sb.append(((Alert) reset).toString(indent+4)).append('\n');
				}
			}
		}

		return sb.toString();
	}

	/**
	 * instantaneousState is the state last computed by updateMyState, and instantaneousStateTime
	 * is when it last flipped; timePassed measures the state's age from that time.
	 */
	long instantaneousStateTime = TimingClock.currentTimeMillis();
	boolean instantaneousState = false;

	@Override
	public void storeTriggeredStateInto(HashMap<String, Alert> store) {
		// Stores this alert's state, then recurses into each distinct child by ID so that nested
		// BasicAlerts store their children too.
		super.storeTriggeredStateInto(store);

		HashMap<String, Alert> mine = getSubAlertsMap();
		for (String id : mine.keySet()) {
			Alert myAlert = mine.get(id);
			myAlert.storeTriggeredStateInto(store);
		}
	}

	/**
	 * Used to start anew
	 */
	@Override
	public void initialiseNewTriggeredState() {
		super.initialiseNewTriggeredState();

		if (CentralDebugging.ALERT_STATE_VERBOSE) System.out.println("[StateCopy][BasicAlert] " + getName() + " initialising triggered state for self and thresholds as new");

		// Resetting the time to zero makes stateAge in timePassed equal to the current clock
		// reading, so the next tick pushes the reset state at once whenever that reading exceeds
		// resetMS.
		instantaneousState = false;

		instantaneousStateTime = 0; // So the next state will spread from it

		HashMap<String, Alert> mine = getSubAlertsMap();
		for (Alert alert : mine.values()) {
			alert.initialiseNewTriggeredState();
		}
	}

	/**
	 * Used to forcibly spread state copy
	 * @param alert the BasicAlert to copy the state from
	 */
	@Override
	public void copyTriggeredStateFrom(Alert alert) {
		super.copyTriggeredStateFrom(alert);

		// The argument must be a BasicAlert, otherwise this cast throws ClassCastException.
		BasicAlert ba = (BasicAlert)alert;
		instantaneousStateTime = ba.instantaneousStateTime;
		instantaneousState = ba.instantaneousState;
		if (CentralDebugging.ALERT_STATE_VERBOSE) System.out.println("[StateCopy][BasicAlert] " + getName() + " Instantaneous state is " + instantaneousState);
		if (CentralDebugging.ALERT_STATE_VERBOSE) System.out.println("[StateCopy][BasicAlert] " + getName() + " Instantaneous state time is T-" + (TimingClock.currentTimeMillis() - ba.instantaneousStateTime));
		if (CentralDebugging.ALERT_STATE_VERBOSE) System.out.println("[StateCopy][BasicAlert] " + getName() + " Triggered state is " + isTriggered());

		HashMap<String, Alert> mine = getSubAlertsMap();
		HashMap<String, Alert> theirs = ((BasicAlert)alert).getSubAlertsMap();
		// Children are matched by ID. A child with no counterpart in the other alert keeps its
		// current state.
		for (String id : mine.keySet()) {
			Alert theirAlert = theirs.get(id);
			if (theirAlert == null) {
				// escape, their config doesn't know about this threshold
			} else {
				Alert myAlert = mine.get(id);

				myAlert.copyTriggeredStateFrom(theirAlert);

				if (CentralDebugging.ALERT_STATE_VERBOSE) System.out.println("[StateCopy][BasicAlert] " + getName() + " threshold " + myAlert.getName() + " state is " + myAlert.isTriggered() + " vs " + getStateOf(myAlert.getID()) + " in state map");
			}
		}
	}

	/**
	 * Collects children by ID, so an alert that appears in several groups is stored only once;
	 * when an ID is in both lists, the reset entry is the one kept.
	 */
	private HashMap<String, Alert> getSubAlertsMap() {
		HashMap<String, Alert> map = new HashMap<String, Alert>();

		for (ArrayList<Alert> triggers : triggerIDs) {
			for (Alert alert : triggers) {
				map.put(alert.getID(), alert);
			}
		}

		for (ArrayList<Alert> resets : resetIDs) {
			for (Alert alert : resets) {
				map.put(alert.getID(), alert);
			}
		}

		return map;
	}


	@Override
	public ArrayList<Alert> getAllSubAlerts() {
		// Unlike getSubAlertsMap, this keeps duplicates and keeps the group order, triggers first.
		ArrayList<Alert> tmp = new ArrayList<Alert>();
		for (ArrayList<Alert> triggers : triggerIDs) {
			tmp.addAll(triggers);
		}
		for (ArrayList<Alert> resets : resetIDs) {
			tmp.addAll(resets);
		}
		return tmp;
	}

	/**
	 * The AND flag selects the expression shape: when true, a group passes only if all of its
	 * members are triggered, and any passing group satisfies the expression; when false, a group
	 * passes if any member is triggered, and every group must pass.
	 */
	boolean triggerIntraGroupsAND = false;
	boolean resetIntraGroupsAND = false;
	ArrayList<ArrayList<Alert>> triggerIDs = new ArrayList<ArrayList<Alert>>();
	ArrayList<ArrayList<Alert>> resetIDs = new ArrayList<ArrayList<Alert>>();
	/**
	 * How long, in clock milliseconds, a computed triggered or reset state must last before
	 * timePassed makes it visible; both default to 30 seconds.
	 */
	long triggerMS = 30000;
	long resetMS = 30000;

	public ArrayList<ArrayList<Alert>> getTriggers() {
		return triggerIDs;
	}

	public ArrayList<ArrayList<Alert>> getResets() {
		return resetIDs;
	}

	private AlertIterator getIt() {
		return new AlertIterator(triggerIDs, resetIDs);
	}

	/**
	 * Copies all children into one flat list when it is built, triggers before resets, and
	 * supports a single forward pass; later changes to the groups are not seen by an existing
	 * iterator.
	 */
	static class AlertIterator {
		ArrayList<Alert> all = new ArrayList<Alert>();
		public AlertIterator(ArrayList<ArrayList<Alert>> one, ArrayList<ArrayList<Alert>> two) {
			add(one);
			add(two);
		}

		void add(ArrayList<ArrayList<Alert>> one) {
			for (ArrayList<Alert> list : one) {
				all.addAll(list);
			}
		}

		int index = 0;
		public boolean hasNext() {
			return index < all.size();
		}

		public Alert next() {
			return all.get(index++);
		}
	}

	/**
	 * Linear search through triggers then resets; returns null when no child has the ID.
	 */
	private Alert getAlertById(String id) {
		AlertIterator it = getIt();
		while (it.hasNext()) {
			Alert alert = it.next();
			if (alert.getID().equals(id)) {
				return alert;
			}
		}
		return null;
	}

	/**
	 * The static maps are shared across all instances, so every BasicAlert sees a state recorded
	 * by any other one for the same child ID. The lock guards the state writes in setStateOf and
	 * the reads in getStateOf.
	 */
	static final Object states_LOCK = new Object();
	static HashMap<String, Boolean> states = new HashMap<String, Boolean>();
	static HashMap<String, TypedMap> contexts = new HashMap<String, TypedMap>();
	static HashMap<String, String> reasons = new HashMap<String, String>();

	String sgID;

	private String getReasonFor(String id) {
		// Prefers the reason recorded with the last notification, then falls back to asking the
		// child directly, and finally builds a no-data text from the child's name.
		String reason = reasons.get(id);
		if (reason == null) {
			Alert alert = getAlertById(id);
			reason = alert.getReason();
			if (reason == null) {
				reason = alert.getName() + " ${ALERT_CONTEXT_NODATA}";
			}
		}
		return reason;
	}

	private TypedMap getContextFor(String id) {
		TypedMap map = contexts.get(id);
		if (map == null) {
			Alert alert = getAlertById(id);
			map = alert.getContext();
		}
		return map;
	}

	private static boolean getStateOf(String id) {
		synchronized (states_LOCK) {
			Boolean b = states.get(id);
			// A child that has never sent a notification counts as reset.
			if (b == null) return false; // assume reset, if we have no state yet!
			else return b;
		}
	}

	private static void setStateOf(String id, boolean triggered, TypedMap context, String reason) {
		synchronized (states_LOCK) {
			states.put(id, triggered);
			contexts.put(id, context);
			reasons.put(id, reason);
		}
	}

	@Override
	public void fromMessage(Message m) {
		super.fromMessage(m);

		// Reads fields in the exact order toMessage writes them: for triggers and then resets, the
		// duration, the AND flag, and then the nested group message.
		Message triga = m.getNextMessage();
		triggerMS = triga.getNextLong();
		triggerIntraGroupsAND = triga.getNextBoolean();
		triggerIDs = listFromMessage(triga.getNextMessage());

		Message reset = m.getNextMessage();
		resetMS = reset.getNextLong();
		resetIntraGroupsAND = reset.getNextBoolean();
		resetIDs = listFromMessage(reset.getNextMessage());

		// Deserialised children need this alert as their parent again, since the parent link is
		// not part of the message.
		for (ArrayList<Alert> list : triggerIDs) {
			for (Alert alert : list) {
				alert.setParent(this);
			}
		}
		for (ArrayList<Alert> list : resetIDs) {
			for (Alert alert : list) {
				alert.setParent(this);
			}
		}
	}

	@Override
	public void toMessage(Message m, ResourceSerialisationMetadata serialisationMetadata) {
		super.toMessage(m, serialisationMetadata);

		Message triga = new Message();
		triga.append(triggerMS);
		triga.append(triggerIntraGroupsAND);
		triga.append(listToMessage(triggerIDs, serialisationMetadata));

		Message reset = new Message();
		reset.append(resetMS);
		reset.append(resetIntraGroupsAND);
		reset.append(listToMessage(resetIDs, serialisationMetadata));

		m.append(triga);
		m.append(reset);
	}

	private ArrayList<ArrayList<Alert>> listFromMessage(Message m) {
		ArrayList<ArrayList<Alert>> groups = new ArrayList<ArrayList<Alert>>();

		// Each group is a nested message of alert messages. Empty groups are dropped, so a loaded
		// alert never has an empty group.
		while (m.hasNext()) {
			Message group = m.getNextMessage();

			ArrayList<Alert> list = new ArrayList<Alert>();
			while (group.hasNext()) {
				Message alert = group.getNextMessage();
				list.add(ResourceSerialiser.alertFromMessage(alert));
			}

			if (list.size() > 0) {
				groups.add(list);
			}
		}

		return groups;
	}

	private Message listToMessage(ArrayList<ArrayList<Alert>> ids, ResourceSerialisationMetadata metadata) {
		Message groups = new Message();
		for (ArrayList<Alert> list : ids) {
			Message group = new Message();
			for (Alert alert : list) {
				group.append(ResourceSerialiser.alertToMessage(alert, metadata));
			}
			// Groups with no alerts are left out, which matches how listFromMessage skips them.
			if (group.length() > 0) {
				groups.append(group);
			}
		}
		return groups;
	}

	@Override
	public void alertReset(Alert sub) {
		boolean isMine = false;

		// Every child receives the notification whatever its ID, so nested BasicAlerts can record
		// states for their own descendants. isMine only affects logging.
		AlertIterator it = getIt();
		while (it.hasNext()) {
			Alert child = it.next();
			if (sub.getID().equals(child.getID())) {
				isMine = true;
			}
			child.alertReset(sub);
		}

		if (isMine) {
			if (CentralDebugging.SG_ALERTS) System.out.println("[BasicAlert] Threshold " + getName() + "/" + sub.getName() + " notified state is OFF (reset)");
		}

		// The reset is recorded even when sub is not a direct child, and the shared state is
		// updated before this alert recomputes its own state.
		setStateOf(sub.getID(), false, sub.getContext(), sub.getReason());
		updateMyState();
	}

	@Override
	public String getSgID() {
		return sgID;
	}

	@Override
	public void setSgID(String sgID) {
		// The ID is kept locally for getContext and then pushed down to every child in both lists.
		this.sgID = sgID;
		super.setSgID(sgID);
		for (ArrayList<Alert> triggers : triggerIDs) {
			for (Alert alert : triggers) {
				alert.setSgID(sgID);
			}
		}
		for (ArrayList<Alert> resets : resetIDs) {
			for (Alert alert : resets) {
				alert.setSgID(sgID);
			}
		}
	}

	@Override
	public void alertTriggered(Alert sub) {
		boolean isMine = false;

		AlertIterator it = getIt();
		while (it.hasNext()) {
			Alert child = it.next();
			if (sub.getID().equals(child.getID())) {
				isMine = true;
			}
			child.alertTriggered(sub);
		}

		if (isMine) {
			if (CentralDebugging.SG_ALERTS) System.out.println("[BasicAlert] Threshold " + getName() + "/" + sub.getName() + " notified state is ON (triggered)");
		}

		// Same order as alertReset: forward the notification, record the state as triggered, then
		// recompute.
		setStateOf(sub.getID(), true, sub.getContext(), sub.getReason());
		updateMyState();
	}

	/**
	 * Appends each member's reason to both buffers, with a "-- " prefix only in the long one.
	 * Example: with members triggered and reset, an AND group returns false and an OR group
	 * returns true. An empty group gives true under AND and false under OR.
	 */
	private boolean getGroupState(boolean intraGroupsAND, ArrayList<Alert> ids, StringBuffer reason, StringBuffer shortReason) {
		boolean all = true;
		boolean any = false;

		for (Alert id : ids) {
			reason.append("-- ").append(getReasonFor(id.getID())).append("\n");
			shortReason.append(getReasonFor(id.getID())).append("\n");
			if (getStateOf(id.getID())) {
				if (CentralDebugging.ALERT_BASIC_ALERT_THRESHOLDS) System.out.println("[BasicAlert] " + getName() + " state of child " + id.getName() + " is triggered");
				any = true;
			} else {
				if (CentralDebugging.ALERT_BASIC_ALERT_THRESHOLDS) System.out.println("[BasicAlert] " + getName() + " state of child " + id.getName() + " is reset");
				all = false;
			}
		}

		boolean groupState;
		if (intraGroupsAND) groupState = all;
		else groupState = any;

		return groupState;
	}

	private boolean getExpressionState(boolean intraGroupsAND, ArrayList<ArrayList<Alert>> list, StringBuffer alertReason, StringBuffer shortReason, boolean triggerGroup) {
		boolean stateTriggered = false;

		// Starting values decide the empty case. With no groups, groupsAll stays true and
		// groupsAny stays false, so the expression is false under AND within groups and true under
		// OR within groups.
		boolean groupsAll = true; // Every group is true
		boolean groupsAny = false; // At least ONE group is true

		StringBuffer reason = new StringBuffer();

		if (CentralDebugging.ALERT_BASIC_ALERT_LOGIC) System.out.println("[AlExpState] Begin (intraGroupsAND=" + intraGroupsAND + ")");
		int index=0;
		for (ArrayList<Alert> ids : list) {
			if (list.size()>0) {
				reason.append("- ");
				if (intraGroupsAND) {
					// Each group gets a header line; from the second group on, it also names the
					// across-group joining word.
					if (index>0) reason.append("${ALERT_CONTEXT_OR}");
					reason.append("${ALERT_CONTEXT_ALL}\n");
				} else {
					if (index>0) reason.append("${ALERT_CONTEXT_AND}");
					reason.append("${ALERT_CONTEXT_ANY}\n");
				}
			}

			if (getGroupState(intraGroupsAND, ids, reason, shortReason)) {
				if (CentralDebugging.ALERT_BASIC_ALERT_LOGIC) System.out.println("[AlExpState] Group ON");
				groupsAny = true;
			} else {
				if (CentralDebugging.ALERT_BASIC_ALERT_LOGIC) System.out.println("[AlExpState] Group OFF");
				groupsAll = false;
			}
			index++;
		}

		if (intraGroupsAND) {
			if (CentralDebugging.ALERT_BASIC_ALERT_LOGIC) System.out.println("[AlExpState] Expression is AND within groups, OR across groups");
			stateTriggered = groupsAny;
		} else {
			if (CentralDebugging.ALERT_BASIC_ALERT_LOGIC) System.out.println("[AlExpState] Expression is OR within groups, AND across groups");
			stateTriggered = groupsAll;
		}
		if (CentralDebugging.ALERT_BASIC_ALERT_LOGIC) System.out.println("[AlExpState] Returning " + stateTriggered);

		String overallReason = "";
		// The reset expression counts as true when reset conditions hold, so its reason wording is
		// reversed: a true result is described as a reset.
		if (triggerGroup) {
			if (stateTriggered) {
				overallReason = getName() + " ${ALERT_CONTEXT_TRIGGER}";
			} else {
				overallReason = getName() + " ${ALERT_CONTEXT_RESET}";
			}
		} else {
			if (stateTriggered) {
				overallReason = getName() + " ${ALERT_CONTEXT_RESET}";
			} else {
				overallReason = getName() + " ${ALERT_CONTEXT_TRIGGER}";
			}
		}

		overallReason = overallReason + "\n" + reason;
		alertReason.append(overallReason);

		return stateTriggered;
	}

	private void updateMyState() {
		if (CentralDebugging.ALERT_BASIC_ALERT_LOGIC) System.out.println("[AlExpState] Init " + triggerIDs.size() + " trigger groups");
		if (CentralDebugging.ALERT_BASIC_ALERT_LOGIC) System.out.println("[AlExpState] Init " + resetIDs.size() + " reset groups");

		// Both expressions read child states from the shared map, which alertTriggered and
		// alertReset have already updated.
		StringBuffer triggerReason = new StringBuffer();
		StringBuffer shortTriggerReason = new StringBuffer();
		boolean amTriggered = getExpressionState(triggerIntraGroupsAND, triggerIDs, triggerReason, shortTriggerReason, true); //states (child triggers) are in here already
		StringBuffer resetReason = new StringBuffer();
		StringBuffer shortResetReason = new StringBuffer();
		boolean amReset = getExpressionState(resetIntraGroupsAND, resetIDs, resetReason, shortResetReason, false); //states (child resets) are in here already

		int resetConditions = 0;
		if (resetIDs != null) {
			for (ArrayList<Alert> group : resetIDs) {
				resetConditions += group.size();
			}
		}
		// When there are no reset thresholds at all, the alert counts as reset as soon as the
		// trigger expression is false.
		if (resetConditions == 0 && !amTriggered) {
			amReset = true; // there are no reset conditions, so if we're not triggered, then it's untriggered/reset!
		}

		// Trigger takes priority over reset. instantaneousStateTime moves only on a real flip, so
		// a repeated triggered result keeps the original start time.
		if (amTriggered) {
			context.setString(KEY_OVERALL_REASON, triggerReason.toString());
			context.setString(KEY_SHORT_REASON, shortTriggerReason.toString());

			if (!instantaneousState) {
				instantaneousState = true;
				instantaneousStateTime = TimingClock.currentTimeMillis();
			}

		} else if (amReset) {
			context.setString(KEY_OVERALL_REASON, resetReason.toString());
			context.setString(KEY_SHORT_REASON, shortResetReason.toString());

			if (instantaneousState) {
				instantaneousState = false;
				instantaneousStateTime = TimingClock.currentTimeMillis();
			}
		} else {
			context.setString(KEY_OVERALL_REASON, resetReason.toString());
			context.setString(KEY_SHORT_REASON, shortResetReason.toString());
		}

		if (CentralDebugging.ALERT_STATE_VERBOSE
			|| CentralDebugging.ALERT_BASIC_ALERT_THRESHOLDS
			|| CentralDebugging.SG_ALERTS) {
			System.out.println("[BasicAlert] " + getName() + " calculated state from thresholds as " + (amTriggered ? "triggered" : "reset") + " (triggered group=" + (amTriggered ? "ON" : "OFF") + ", reset group=" + (amReset ? "ON" : "OFF") + ")");
		}
	}

	@Override
	public void timePassed() {
		// Children tick first, so any state they change during their tick has been passed up to
		// this alert before it checks its own state's age.
		AlertIterator it = getIt();
		while (it.hasNext()) {
			it.next().timePassed();
		}

		// Example: if the instantaneous state became triggered at time 1000 and triggerMS is
		// 30000, the visible state becomes triggered on the first tick after 31000. The call is
		// repeated on every later tick while the state holds.
		long stateAge = TimingClock.currentTimeMillis() - instantaneousStateTime;

		if (CentralDebugging.ALERT_STATE_VERBOSE || CentralDebugging.ALERT_BASIC_ALERT) System.out.println("[BasicAlert] " + getName() + " time passed (visibleState=" + isTriggered() + ") (instantaneousState=" + instantaneousState + ") (cur=" + stateAge + " vs tr=" + triggerMS + " / re=" + resetMS + ")");

		if(instantaneousState) {
			if (stateAge > triggerMS) {
				if (CentralDebugging.ALERT_STATE_VERBOSE || CentralDebugging.ALERT_BASIC_ALERT) System.out.println("[BasicAlert] " + getName() + " Updating ongoing state to triggered");
				updateTriggeredState(true);
			}
		} else {
			if (stateAge > resetMS) {
				if (CentralDebugging.ALERT_STATE_VERBOSE || CentralDebugging.ALERT_BASIC_ALERT) System.out.println("[BasicAlert] " + getName() + " Updating ongoing state to reset");
				updateTriggeredState(false);
			}
		}

		// The superclass tick runs after any change to the visible state made here.
		super.timePassed();
	}

	@Override public void securityStats(ArrayList<SecurityProduct> stats) {
		if (CentralDebugging.ALERT_BASIC_ALERT_INPUTS) System.out.println("[BasicAlert] " + getName() + " Received security stats");
		// Passes the stats to every child in turn, triggers first and then resets; this alert
		// itself does not evaluate them.
		AlertIterator it = getIt();
		while (it.hasNext()) {
			Alert alert = it.next();
			if (CentralDebugging.ALERT_BASIC_ALERT_INPUTS) System.out.println("[BasicAlert] " + getName() + " passing stats to " + alert);
			alert.securityStats(stats);
		}
	}

	@Override public void softwareUpdated(Software<? extends AbstractApplication, ? extends AbstractUpdate> software) {
		if (CentralDebugging.ALERT_BASIC_ALERT_INPUTS) System.out.println("[BasicAlert] " + getName() + " Received security stats");
		AlertIterator it = getIt();
		while (it.hasNext()) {
			Alert alert = it.next();
			if (CentralDebugging.ALERT_BASIC_ALERT_INPUTS) System.out.println("[BasicAlert] " + getName() + " passing software to " + alert);
			alert.softwareUpdated(software);
		}
	}

	@Override public void machineStats(Stats stats) {
		if (CentralDebugging.ALERT_BASIC_ALERT_INPUTS) System.out.println("[BasicAlert] " + getName() + " Received machine stats");
		// When the development switch is on, the receipt is also logged against this alert's sgID
		// before the stats are passed on.
		if (LocalSwitches.DEV_acculogDebugSgLoadGen) {
			RaLoggingMT.dataCollectionReceivedFakeCPU(getSgID());
		}
		AlertIterator it = getIt();
		while (it.hasNext()) {
			Alert alert = it.next();
			if (CentralDebugging.ALERT_BASIC_ALERT_INPUTS) System.out.println("[BasicAlert] " + getName() + " passing stats to " + alert);
			alert.machineStats(stats);
		}
	}
}
