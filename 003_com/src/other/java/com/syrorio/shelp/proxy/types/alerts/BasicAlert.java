/*
 * Combines child alerts into one alert whose raw on/off result comes from two boolean expressions:
 * trigger groups and reset groups, each a list of groups of sub-alerts. alertTriggered and
 * alertReset record each child's latest state, context and reason in static maps shared by every
 * instance and keyed by alert ID, then call updateMyState. updateMyState evaluates both
 * expressions, sets the raw instantaneous state and builds the reason text. timePassed only
 * changes the visible triggered state once that raw state has lasted longer than triggerMS or
 * resetMS. toMessage and fromMessage write and read the timings, logic flags and nested groups in
 * the same order.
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

import utils.message.Message;
import utils.message.TypedMap;
import utils.osstats.Stats;
import utils.osstats.av.SecurityProduct;
import utils.progtools.Counter;
import utils.swing.customlaf.SHStyle;
import utils.swing.images.ColorUtils;

/**
 * A trigger expression that holds wins over the reset expression. Stats inputs and time ticks are
 * passed down to every sub-alert before this alert acts on them.
 */
public class BasicAlert extends Alert 
    implements TrackedAlert, AlertInput
{
    /**
     * Unless isReadOnly() reports true, a new instance starts inactive.
     */
    public BasicAlert()
    {
    	if (!isReadOnly())
    		setActive(false);
    }
    public static final String ID = "BasicAlert";
    
    /**
     * Both keys hold generated reason text in the context map. updateMyState rewrites them on
     * every evaluation.
     */
    public static String KEY_OVERALL_REASON = "${CONTEXT_KEY_REASON}";
    public static String KEY_SHORT_REASON = "${CONTEXT_KEY_SHORT_REASON}";
    /**
     * Returns the long reason text last written by updateMyState, as held in the context map.
     */
    public String getReason() 
    {
    	return context.getString(KEY_OVERALL_REASON);
    }
    
    public String getShortReason() 
    {
    	return context.getString(KEY_SHORT_REASON);
    }
    /**
     * This alert's own context. getContext returns a merged copy of it and never hands out this
     * map.
     */
    TypedMap context = new TypedMap();
    /**
     * Copies the own context through a message round trip, then merges each sub-alert's context
     * under collision-free keys. For example, if "x" and "x.1" are already present, a sub-alert's
     * "x" is stored as "x.2".
     */
    public TypedMap getContext()
    {
    	TypedMap map = TypedMap.fromMessage(context.toMessage());
    	// now add our embedded alerts
    	AlertIterator it = getIt();
    	while (it.hasNext())
    	{
    		Alert sub = it.next();
    		// A context recorded by a state change is used if there is one. Otherwise the
    		// sub-alert is asked directly.
    		TypedMap submap = getContextFor(sub.getID()); // prefers the cached context from the state map
    		
    		// now copy across keys from the sub alerts, output this as if it were our own.
    		ArrayList<String> keys = submap.getAllKeys();
    		for (String key: keys)
    		{
    			String origkey = key;
    			int addon = 1;
    			if (map.contains(key))
    			{
    				while (map.contains(key+"."+addon))
    					addon++;
    				key += "."+addon;
    			}
    			map.setString(key, submap.getString(origkey));
    		}
    	}    	
    	return map;
    }
    
    /**
     * Lists the overall reason key, then the context keys of the trigger sub-alerts only. A
     * repeated key gets the count of earlier sightings as a suffix, so the third "k" becomes
     * "k.2".
     */
    public ArrayList<String> getContextKeys()
    {
       	Counter<String> dups = new Counter();
    	ArrayList<String> keys = new ArrayList<String>();
    	keys.add(KEY_OVERALL_REASON);
    	for (ArrayList<Alert> triggers : triggerIDs)
    	{
    		for (Alert alert : triggers)
    		{
    			ArrayList<String> subkeys = alert.getContextKeys();
    			for (String subkey : subkeys)
    			{
    				// The count is read before it is incremented, so the first sighting stays
    				// unsuffixed.
    				int index = dups.getInt(subkey, 0);
    				dups.add(subkey, 1.0);
    				if (index == 0)
    					keys.add(subkey);
    				else
    					keys.add(subkey+"."+index);
    			}
    		}
    	}    	
    	return keys;
    }
    
    public String toString() { return toString(0); }
    /**
     * Adds the trigger and reset timings, logic and groups to the base description, indenting each
     * sub-alert four columns deeper.
     */
    public String toString(int indent)
    {
    	StringBuffer sb = new StringBuffer();
    	sb.append(super.toString(indent));
    	indent(sb, indent).append("  Trigger time : "+triggerMS).append('\n');
    	indent(sb, indent).append("  Trigger logic : "+(triggerIntraGroupsAND?"AND":"OR")).append('\n');
    	for (ArrayList<Alert> group : triggerIDs)
    	{
    		indent(sb, indent).append("  Trigger threshold Group ("+group.size()+")").append('\n');
    		for (Alert trigger : group)
    			if (trigger instanceof Alert)
    				sb.append(trigger.toString(indent+4)).append('\n');
    	}
    	indent(sb, indent).append("  Reset time : "+resetMS).append('\n');    	
    	indent(sb, indent).append("  Reset logic : "+(resetIntraGroupsAND?"AND":"OR")).append('\n');
    	for (ArrayList<Alert> group : resetIDs)
    	{
    		indent(sb, indent).append("  Reset threshold Group ("+group.size()+")").append('\n');
    		for (Alert reset : group)
    			if (reset instanceof Alert)
    				sb.append(reset.toString(indent+4)).append('\n');
    	}    	
    	return sb.toString();
    }
    
    
    /**
     * Time of the last change of the raw state. timePassed measures the state's age from here.
     */
    long instantaneousStateTime = SafeClock.currentTimeMillis();
    /**
     * Raw result of the last threshold evaluation. It differs from the visible triggered state
     * until it has been held long enough.
     */
    boolean instantaneousState = false;    
    
    /**
     * Stores this alert's state through the base class, then every distinct sub-alert's state, so
     * a whole tree can be restored later.
     */
    @Override
    public void storeTriggeredStateInto(HashMap<String, Alert> store) 
    {
    	super.storeTriggeredStateInto(store);
    	
    	// now, store the sub alert information.
    	HashMap<String,Alert> mine = getSubAlertsMap();
    	Iterator<String> it = mine.keySet().iterator();
    	while (it.hasNext())
    	{
    		String id = it.next();
    		Alert myAlert = mine.get(id);
    		myAlert.storeTriggeredStateInto(store);
    	}    	
    }
    
    /**
     * Resets the base state, the raw state and every sub-alert, so the tree starts fresh.
     */
    @Override
    public void initialiseNewTriggeredState() 
    {
    	super.initialiseNewTriggeredState();
    	
    	if (CentralDebugging.ALERT_STATE_VERBOSE)
    	System.out.println("[StateCopy][BasicAlert] "+getName()+" initialising triggered state for self and thresholds as new");
    	
    	// reset our state.
        instantaneousState = false;
        // A zero timestamp makes the state look very old, so the next timePassed applies the reset
        // at once, as long as resetMS is below the current clock value.
        instantaneousStateTime = 0;
        
        // the sub alerts must be initialised as new too
        HashMap<String,Alert> mine = getSubAlertsMap();
        Iterator<Alert> it = mine.values().iterator();
        while (it.hasNext())
        	it.next().initialiseNewTriggeredState();
    }


    /**
     * The argument must be a BasicAlert, since it is cast. Sub-alerts are paired by ID, and any of
     * ours with no counterpart keeps its current state.
     */
    @Override
    public void copyTriggeredStateFrom(Alert alert) 
    {
    	// copy ME as well as my sub states
    	super.copyTriggeredStateFrom(alert);
    	
    	BasicAlert ba = (BasicAlert)alert;
    	instantaneousStateTime = ba.instantaneousStateTime;
    	instantaneousState = ba.instantaneousState;    	     
        if (CentralDebugging.ALERT_STATE_VERBOSE)
    	    System.out.println("[StateCopy][BasicAlert] "+getName()+" Instantaneous state is "+instantaneousState);
        if (CentralDebugging.ALERT_STATE_VERBOSE)
        	System.out.println("[StateCopy][BasicAlert] "+getName()+" Instantaneous state time is T-"+(SafeClock.currentTimeMillis()-ba.instantaneousStateTime));
        if (CentralDebugging.ALERT_STATE_VERBOSE)
            System.out.println("[StateCopy][BasicAlert] "+getName()+" Triggered state is "+isTriggered());
    	
    	// now, copy the sub alert information.
    	HashMap<String,Alert> mine = getSubAlertsMap();
    	HashMap<String,Alert> theirs = ((BasicAlert)alert).getSubAlertsMap();
    	
        Iterator<String> it = mine.keySet().iterator();
        while (it.hasNext())
        {
        	String id = it.next();
        	Alert theirAlert = theirs.get(id);
        	if (theirAlert != null)
        	{
        		Alert myAlert = mine.get(id);
        		myAlert.copyTriggeredStateFrom(theirAlert);
        		if (CentralDebugging.ALERT_STATE_VERBOSE)
        		System.out.println("[StateCopy][BasicAlert] "+getName()+" threshold "+myAlert.getName()+" state is "+myAlert.isTriggered()+" vs "+getStateOf(myAlert.getID())+" in state map");
        	}
        }    	    	    	
    }
    /**
     * Maps ID to sub-alert across both expressions. A later entry with the same ID replaces an
     * earlier one, so reset members win over trigger members.
     */
    private HashMap<String,Alert> getSubAlertsMap()
    {
    	HashMap<String,Alert> map =  new HashMap();
    	for (ArrayList<Alert> triggers : triggerIDs)
    		for (Alert alert : triggers)
    			map.put(alert.getID(), alert);
    	for (ArrayList<Alert> resets : resetIDs)
    		for (Alert alert : resets)
    			map.put(alert.getID(), alert);
    	return map;
    }
    /**
     * Unlike getSubAlertsMap, this keeps duplicates and the order: triggers first, then resets.
     */
    @Override
	public ArrayList<Alert> getAllSubAlerts()
	{
		ArrayList<Alert> tmp = new ArrayList();
		
	    for (ArrayList<Alert> triggers : triggerIDs)
	    	for (Alert alert : triggers)
	    		tmp.add(alert);
	    for (ArrayList<Alert> resets : resetIDs)
	    	for (Alert alert : resets)
	    		tmp.add(alert);
		return tmp;
	}    
    
    /**
     * When true, a group is on only if all its members are on, and the expression is on if any
     * group is. When false, a group needs any member, and the expression needs all groups.
     */
    boolean triggerIntraGroupsAND = false;
    boolean resetIntraGroupsAND = false;
    /**
     * The outer list holds groups and each inner list holds the sub-alert objects themselves,
     * despite the field name.
     */
    ArrayList<ArrayList<Alert>> triggerIDs = new ArrayList();
    ArrayList<ArrayList<Alert>> resetIDs = new ArrayList();
    /**
     * Delay in milliseconds that a raw state must outlast before timePassed makes it visible. The
     * default is 30 seconds.
     */
    long triggerMS = 30000;
    long resetMS = 30000;
    
    /**
     * Stores the caller's list as is, not a copy, so later changes to it change this alert. Unlike
     * fromMessage, this does not set the parent of the sub-alerts.
     */
    public void setTrigger(boolean intraGroupsAND, ArrayList<ArrayList<Alert>> triggers, long ms)
    {
    	triggerIntraGroupsAND = intraGroupsAND;
    	triggerIDs = triggers;
    	triggerMS = ms;
    }
    public void setReset(boolean intraGroupsAND, ArrayList<ArrayList<Alert>> resets, long ms)
    {
    	resetIntraGroupsAND = intraGroupsAND;
    	resetIDs = resets;
    	resetMS = ms;
    }
    
    /**
     * Demo run: one trigger group holding TRIG-1 and one reset group holding RESET-1, both AND
     * logic, with a 10 ms delay.
     */
    public static void main(String[] args) throws Exception
    {
    	CentralDebugging.ALERT_BASIC_ALERT_LOGIC = true;
    	CentralDebugging.ALERT_BASIC_ALERT = true;

    	BasicAlert ba = new BasicAlert();    	
    	ba.setName("BASIC");
    	FakeAlert f1 = new FakeAlert();
    	FakeAlert f2 = new FakeAlert();
    	f1.setName("TRIG-1");
    	f2.setName("RESET-1");
    	ArrayList<ArrayList<Alert>> trigs = new ArrayList<ArrayList<Alert>>();
    	ArrayList<ArrayList<Alert>> resets = new ArrayList<ArrayList<Alert>>();
    	ArrayList<Alert> a1=new ArrayList<Alert>();
    	ArrayList<Alert> a2=new ArrayList<Alert>();
    	a1.add(f1);
    	a2.add(f2);
    	trigs.add(a1);
    	resets.add(a2);
    	ba.setTrigger(true, trigs, 10);
    	ba.setReset(true, resets, 10);
    	
    	// With TRIG-1 on, its single AND group is all on, so the raw state turns on. After 100 ms,
    	// which exceeds 10 ms, timePassed makes it visible.
    	ba.alertTriggered(f1);
    	Thread.sleep(100);
    	ba.timePassed();
    	
    	// Now TRIG-1 is off and RESET-1 is on, so the trigger expression fails and the reset
    	// expression holds. After the next 100 ms, timePassed clears the visible state.
    	ba.alertReset(f1);
    	ba.alertTriggered(f2);
    	Thread.sleep(100);
    	ba.timePassed();
    }

    
    /**
     * Minimal alert for the demo. It has no type keys or payload, and its state is set only
     * through forceState.
     */
    static class FakeAlert extends Alert
	{
		public String getReason() { return null; }
		public String getTypeNameKey()
		{
			return null;
		}
		public boolean canCreateCorollary() { return true; }
		public String getTypeDescKey()
		{
			return null;
		}
		public String getTypeIconKey()
		{
			return null;
		}
		public String getTypeOverlayKey()
		{
			return null;
		}
		public String getDefaultName()
		{
			return "ERROR";
		}
		protected void subFromMessage(Message m)
		{
		}
		protected Message subToMessage()
		{
			return null;
		}
		public boolean isServerSideOnly()
		{
			return false;
		}
		/**
		 * Sets the base triggered state directly, with no delay applied.
		 */
		public void forceState(boolean triggered)
		{
			updateTriggeredState(triggered);
		}
		public Alert createCorollary() { return this; }
	}      
    
    public long getTriggerTimeMS() { return triggerMS; }
    public long getResetTimeMS() { return resetMS; }
    public boolean getTriggerIntraGroupsAND() { return triggerIntraGroupsAND; }
    public boolean getResetIntraGroupsAND() { return resetIntraGroupsAND; }
    /**
     * The returned lists are the live fields, so changing them changes this alert's expressions.
     */
    public ArrayList<ArrayList<Alert>> getTriggers() { return triggerIDs; }
    public ArrayList<ArrayList<Alert>> getResets() { return resetIDs; }
    
    
    /**
     * Counts everything in both trigger and reset lists for iteration
     */
    private AlertIterator getIt() { return new AlertIterator(triggerIDs, resetIDs); }
    /**
     * Takes a one-time flattened snapshot of both expressions: trigger members first, then reset
     * members. remove does nothing.
     */
    static class AlertIterator 
    {
    	ArrayList<Alert> all = new ArrayList();
    	public AlertIterator(ArrayList<ArrayList<Alert>> one, 
    		                  ArrayList<ArrayList<Alert>> two)
    	{
    		add(one);
    		add(two);
    	}
    	/**
    	 * Appends every member of every group in order, keeping duplicates.
    	 */
    	void add(ArrayList<ArrayList<Alert>> one)
    	{    		
    		for (ArrayList<Alert> list : one)
    			for (Alert alert : list)
    				all.add(alert);
    	}
    	int index = 0;
    	public boolean hasNext() { return index < all.size(); }
    	public Alert next() { return all.get(index++); }
    	public void remove() { }
    }
    /**
     * Searches the triggers first, then the resets. Returns null if no sub-alert has the ID.
     */
    private Alert getAlertById(String id)
    {
    	AlertIterator it = getIt();
    	while (it.hasNext())
    	{
    		Alert alert = it.next();
    		if (alert.getID().equals(id))
    			return alert;
    	}
    	return null;
    }
    
    
    /**
     * The shared lock guarding writes to all three static maps.
     */
    static Object states_LOCK = new Object();
    /**
     * These maps are static, so every BasicAlert in the process shares one record per sub-alert
     * ID. The last notification for an ID wins, whichever parent received it.
     */
    static HashMap<String,Boolean> states = new HashMap();
    static HashMap<String,TypedMap> contexts = new HashMap();
    static HashMap<String,String> reasons = new HashMap();
    /**
     * Uses the reason recorded at the last state change if there is one. Otherwise it asks the
     * sub-alert, and if that gives null, uses its name plus a no-data placeholder.
     */
    private String getReasonFor(String id)
    {
    	String reason = reasons.get(id);
    	if (reason == null)
    	{
    		Alert alert = getAlertById(id);
    		reason = alert.getReason();
    		if (reason == null)
    			reason = alert.getName()+" ${ALERT_CONTEXT_NODATA}";
    	}    	  	
    	return reason;        	
    	
    }
    /**
     * The same lookup order as getReasonFor, but for the sub-alert's context map.
     */
    private TypedMap getContextFor(String id)
    {
    	TypedMap map = contexts.get(id);
    	if (map == null)
    	{
    		Alert alert = getAlertById(id);
    		map = alert.getContext();
    	}    	  	
    	return map;        	
    }    
    
    /**
     * A sub-alert with no recorded state counts as off.
     */
    private static boolean getStateOf(String id)
    {
    	Boolean b;
    	synchronized(states_LOCK)
    	{
    		b = states.get(id);
    	}
    	if (b == null)
    		return false;
    	return b.booleanValue();
    }
    /**
     * Records the state, context and reason together under the lock, so a reader under the lock
     * sees all three from one notification.
     */
    private static void setStateOf(String id, boolean triggered, TypedMap context, String reason) 
    	{ 
        	synchronized(states_LOCK)
        	{
        		states.put(id, triggered);
        		contexts.put(id, context);
        		reasons.put(id, reason);
        	}
        }
    
 
    
    /**
     * Must read the same layout that toMessage writes: the base part, then a trigger message and a
     * reset message, each holding the delay, the logic flag and the nested groups.
     */
    public void fromMessage(Message m)
	{
		super.fromMessage(m);
		
		Message triga = m.getNextMessage();
		triggerMS = triga.getNextLong();
		triggerIntraGroupsAND = triga.getNextBoolean();
		triggerIDs = listFromMessage(triga.getNextMessage());
		
		Message reset = m.getNextMessage();
		resetMS = reset.getNextLong();
		resetIntraGroupsAND = reset.getNextBoolean();
		resetIDs = listFromMessage(reset.getNextMessage());
		
		// the loaded alerts belong to this alert, so we need to tell them.
		for (ArrayList<Alert> list : triggerIDs)
			for (Alert alert : list)
				alert.setParent(this);
		// Loaded sub-alerts are told their parent. setTrigger and setReset do not do this.
		for (ArrayList<Alert> list : resetIDs)
			for (Alert alert : list)
				alert.setParent(this);
	}

    
    /**
     * Writes the base part first, then two sub-messages, each holding the delay, the AND flag and
     * the groups. fromMessage relies on this order.
     */
    public void toMessage(Message m)
    {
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
    
    /**
     * Each group is a message of alert messages. A group that decodes to no alerts is dropped.
     */
    private ArrayList<ArrayList<Alert>> listFromMessage(Message m)
    {
    	ArrayList<ArrayList<Alert>> groups = new ArrayList();
    	while (m.hasNext())
    	{
    		Message group = m.getNextMessage();
    		ArrayList<Alert> list = new ArrayList();
    		while (group.hasNext())
    		{
    			Message alert = group.getNextMessage();
    			list.add(ResourceSerialiser.alertFromMessage(alert));
    		}
    		if (list.size() > 0)
    			groups.add(list);
    	}
    	return groups;
    }
    /**
     * Empty groups are left out, so a save and load cycle drops them on both sides.
     */
    private Message listToMessage(ArrayList<ArrayList<Alert>> ids)
    {
    	Message groups = new Message();
    	for (ArrayList<Alert> list : ids)
    	{
    		Message group = new Message();
    		for (Alert alert : list)
    		{
    			group.append(ResourceSerialiser.alertToMessage(alert));
    		}    		
    		if (group.length() > 0)
    			groups.append(group);    		
    	}
    	return groups;
    }
    
    
	public boolean isServerSideOnly()
	{
		return false;
	}
		
	/**
	 * Forwards the notice to every child, so nested BasicAlerts can record it too. isMine only
	 * affects the log. The off state is recorded even when the sender is not a direct child.
	 */
	public void alertReset(Alert sub)
	{
		boolean isMine = false;
		AlertIterator it = getIt();
		while (it.hasNext())
		{
			Alert child = it.next();
			if (sub.getID().equals(child.getID()))
				isMine = true;
			child.alertReset(sub);
		}
		
		if (isMine && CentralDebugging.SG_ALERTS)
			System.out.println("[BasicAlert] Threshold "+getName()+"/"+sub.getName()+" notified state is OFF (reset)");
		
		// The context and reason are captured now, so later evaluations use the values from this
		// moment.
		setStateOf(sub.getID(),false,sub.getContext(),sub.getReason());
		
		updateMyState();
	}
	
	/**
	 * Mirrors alertReset, but records the sender as on before re-evaluating.
	 */
	public void alertTriggered(Alert sub)
	{
		boolean isMine = false;
		AlertIterator it = getIt();
		while (it.hasNext())
		{
			Alert child = it.next();
			if (sub.getID().equals(child.getID()))
				isMine = true;
			child.alertTriggered(sub);
		}
		
		if (isMine && CentralDebugging.SG_ALERTS)
			System.out.println("[BasicAlert] Threshold "+getName()+"/"+sub.getName()+" notified state is ON (triggered)");
		
		setStateOf(sub.getID(),true,sub.getContext(),sub.getReason());
		
		updateMyState();
	}
	
	/**
	 * Adds a reason line for every member, whatever its state, then combines the members with AND
	 * (all on) or OR (any on). An empty group is on under AND and off under OR.
	 */
	private boolean getGroupState(boolean intraGroupsAND, ArrayList<Alert> ids, StringBuffer reason, StringBuffer shortReason)
	{
		boolean groupState;
		boolean all = true;
		boolean any = false;		
		for (Alert id : ids)
		{
			reason.append("-- "+getReasonFor(id.getID())+"\n");
			shortReason.append(getReasonFor(id.getID())+"\n");
			if (getStateOf(id.getID()))
			{
				if (CentralDebugging.ALERT_BASIC_ALERT_THRESHOLDS)
					System.out.println("[BasicAlert] "+getName()+" state of child "+id.getName()+" is triggered");
				any = true;
			}
			else
			{
				if (CentralDebugging.ALERT_BASIC_ALERT_THRESHOLDS)
					System.out.println("[BasicAlert] "+getName()+" state of child "+id.getName()+" is reset");					
				all = false;
			}
		}
		
		if (intraGroupsAND)
			groupState = all; // AND within group, ON if all are ON
		else
			groupState = any;    // OR within group, one is enough to set us off
		
		return groupState;
	}
	
	
	/**
	 * Evaluates one expression and appends its reason text. An empty list gives false under
	 * AND-within-groups and true under OR-within-groups, because groupsAll starts true and
	 * groupsAny starts false.
	 */
	private boolean getExpressionState(boolean intraGroupsAND, 
			                           ArrayList<ArrayList<Alert>> list, 
			                           StringBuffer alertReason, 
			                           StringBuffer shortReason,
			                           boolean triggerGroup)
	{
		boolean stateTriggered;
		
		boolean groupsAll = true;
		boolean groupsAny = false;
		
		StringBuffer reason = new StringBuffer();
		
		if (CentralDebugging.ALERT_BASIC_ALERT_LOGIC)
			System.out.println("[AlExpState] Begin (intraGroupsAND="+intraGroupsAND+")");
		
		// for each group of triggers, find out if that group has been triggered
		int index = 0;
		for (ArrayList<Alert> ids : list)
		{
			if (list.size() > 0)
			{
				reason.append("- ");
				if (intraGroupsAND)
				{
					// Each group after the first gets a placeholder joining word that is the
					// opposite of the logic inside the groups, matching how the groups are
					// combined below.
					if (index > 0)
						reason.append("${ALERT_CONTEXT_OR}");
					reason.append("${ALERT_CONTEXT_ALL}\n");
				}
				else
				{
					if (index > 0)
						reason.append("${ALERT_CONTEXT_AND}");
					reason.append("${ALERT_CONTEXT_ANY}\n");
				}
			}
			if (getGroupState(intraGroupsAND,ids,reason,shortReason))
			{
				if (CentralDebugging.ALERT_BASIC_ALERT_LOGIC)
					System.out.println("[AlExpState] Group ON");
				groupsAny = true;
			}
			else
			{
				if (CentralDebugging.ALERT_BASIC_ALERT_LOGIC)
					System.out.println("[AlExpState] Group OFF");
				groupsAll = false;
			}
			index++;
		}
		
		// Groups are combined with the opposite logic: for example, with AND inside and groups
		// [on,on] and [on,off], the first group is on, so the expression is on.
		if (intraGroupsAND)
		{
			if (CentralDebugging.ALERT_BASIC_ALERT_LOGIC)
				System.out.println("[AlExpState] Expression is AND within groups, OR across groups");
			stateTriggered = groupsAny;
		}
		else
		{
			if (CentralDebugging.ALERT_BASIC_ALERT_LOGIC)
				System.out.println("[AlExpState] Expression is OR within groups, AND across groups");
			stateTriggered = groupsAll;
		}
		
		if (CentralDebugging.ALERT_BASIC_ALERT_LOGIC)
			System.out.println("[AlExpState] Returning "+stateTriggered);
		
		String overallReason = "";
		// In the reset expression, holding means the reset placeholder applies and failing means
		// the trigger placeholder applies, the reverse of the trigger case.
		if (triggerGroup)
		{
			if (stateTriggered)
				overallReason = getName()+" ${ALERT_CONTEXT_TRIGGER}";
			else
				overallReason = getName()+" ${ALERT_CONTEXT_RESET}";
		}
		else
		{
			if (stateTriggered)
				overallReason = getName()+" ${ALERT_CONTEXT_RESET}";
			else
				overallReason = getName()+" ${ALERT_CONTEXT_TRIGGER}";
		}		
		// The heading line comes first, then the per-group lines built above. Both are added to
		// the caller's buffer.
		overallReason += "\n"+reason.toString();
		alertReason.append(overallReason);
		return stateTriggered;	
	}
	
	/**
	 * Runs after every notice, evaluating both expressions and updating the raw state and the
	 * reason context.
	 */
	private void updateMyState()
	{
		if (CentralDebugging.ALERT_BASIC_ALERT_LOGIC)
			System.out.println("[AlExpState] Init "+triggerIDs.size()+" trigger groups");
		if (CentralDebugging.ALERT_BASIC_ALERT_LOGIC)
			System.out.println("[AlExpState] Init "+resetIDs.size()+" reset groups");
		
		
		StringBuffer triggerReason = new StringBuffer();
		StringBuffer shortTriggerReason = new StringBuffer();
		
		boolean amTriggered = getExpressionState(triggerIntraGroupsAND,
				                      triggerIDs,
				                      triggerReason,
				                      shortTriggerReason,
				                      true);
		
		StringBuffer resetReason = new StringBuffer();
		StringBuffer shortResetReason = new StringBuffer();
		
		boolean amReset = getExpressionState(resetIntraGroupsAND,
				                      resetIDs,
				                      resetReason,
				                      shortResetReason,
				                      false);
		
		// The trigger test comes first, so if both expressions hold, the trigger wins.
		if (amTriggered)
		{
			context.setString(KEY_OVERALL_REASON, triggerReason.toString());
			context.setString(KEY_SHORT_REASON, shortTriggerReason.toString());
			
        	// The timestamp changes only when the raw state flips, so repeated trigger notices do
        	// not restart the delay.
        	if(!instantaneousState)
        	{
            	instantaneousState = true;
            	instantaneousStateTime = SafeClock.currentTimeMillis();				
        	}			
        	// else nothing, still triggered			
		}
		else if (amReset)
		{
			context.setString(KEY_OVERALL_REASON, resetReason.toString());
			context.setString(KEY_SHORT_REASON, shortResetReason.toString());
			
			// The timestamp changes only on the flip to off, so a steady reset keeps counting from
			// the first reset.
			if(instantaneousState)
			{
	        	instantaneousState = false;
            	instantaneousStateTime = SafeClock.currentTimeMillis();				
			}
			// else nothing, still reset
		}
		else
		{
			// neither expression holds: keep the instantaneous state and report the reset context
			context.setString(KEY_OVERALL_REASON, resetReason.toString());
			context.setString(KEY_SHORT_REASON, shortResetReason.toString());					
		}
		
		if (CentralDebugging.ALERT_STATE_VERBOSE || 
			CentralDebugging.ALERT_BASIC_ALERT_THRESHOLDS ||
			CentralDebugging.SG_ALERTS)
		System.out.println("[BasicAlert] "+
				           getName()+" calculated state from thresholds as "+
				           (amTriggered?"triggered":"reset")+" (triggered group="+(amTriggered?"ON":"OFF")+", "+
				           "reset group="+(amReset?"ON":"OFF")+")");		
	}
	
	/**
	 * Children get the tick first, so their state changes can reach this alert through notices
	 * before it checks its own delay.
	 */
	public void timePassed()
	{
		// let the sub alerts process it.
		AlertIterator it = getIt();
		while (it.hasNext())
		{
			it.next().timePassed();
		}
		
		// I need to check my triggered state and see what's gone on.
		long stateAge = SafeClock.currentTimeMillis()-instantaneousStateTime; 
		if (CentralDebugging.ALERT_STATE_VERBOSE || CentralDebugging.ALERT_BASIC_ALERT)
		System.out.println("[BasicAlert] "+getName()+" time passed (visibleState="+isTriggered()+") (instantaneousState="+instantaneousState+") (cur="+stateAge+" vs tr="+triggerMS+" / re="+resetMS+")");		
		// Example: with triggerMS at 30000, a raw state that turned on at time t becomes visible
		// on the first tick after t+30000. Until then the visible state is left alone.
		if (instantaneousState)
		{		
			if (stateAge > triggerMS)
			{				
				if (CentralDebugging.ALERT_STATE_VERBOSE || CentralDebugging.ALERT_BASIC_ALERT)
				System.out.println("[BasicAlert] "+getName()+" Updating ongoing state to triggered");
				updateTriggeredState(true);
			}
		}
		else
		{
			// Once the delay has passed, the visible state is set again on every tick.
			if (stateAge > resetMS)
			{
				if (CentralDebugging.ALERT_STATE_VERBOSE || CentralDebugging.ALERT_BASIC_ALERT)
				System.out.println("[BasicAlert] "+getName()+" Updating ongoing state to reset");
				updateTriggeredState(false);
			}
		}
		
		// The base class handles the tick last, after the visible state has been updated.
		super.timePassed();
	}
	
	
	/**
	 * Passes the security product list to every sub-alert. Any resulting state changes come back
	 * through notices.
	 */
	public void securityStats(ArrayList<SecurityProduct> stats)
	{
		if (CentralDebugging.ALERT_BASIC_ALERT_INPUTS)
			System.out.println("[BasicAlert] "+getName()+" Received security stats");
		AlertIterator it = getIt();
		while (it.hasNext())
		{
			Alert alert = it.next();
			if (CentralDebugging.ALERT_BASIC_ALERT_INPUTS)
				System.out.println("[BasicAlert] "+getName()+" passing stats to "+alert);
			alert.securityStats(stats);			
		}		 
	}
	
	/**
	 * Passes the machine stats to every sub-alert in snapshot order.
	 */
	public void machineStats(Stats stats)
	{
		if (CentralDebugging.ALERT_BASIC_ALERT_INPUTS)
			System.out.println("[BasicAlert] "+getName()+" Received machine stats");
		AlertIterator it = getIt();
		while (it.hasNext())
		{
			Alert alert = it.next();
			if (CentralDebugging.ALERT_BASIC_ALERT_INPUTS)
				System.out.println("[BasicAlert] "+getName()+" passing stats to "+alert);
			alert.machineStats(stats);
		}
	}
	
	/**
	 * There are no type resource keys for this alert, so null is returned here and for the desc,
	 * icon and overlay keys.
	 */
	public String getTypeNameKey()
	{
		return null;
	}
	public String getTypeDescKey()
	{
		return null;
	}
	public String getTypeIconKey()
	{
		return null;
	}
	public String getTypeOverlayKey()
	{
		return null;
	}
	/**
	 * Fallback name used when none is set.
	 */
	public String getDefaultName()
	{
		return "ERROR";
	}
	
	/**
	 * The corollary is this same instance, not a new one.
	 */
	public Alert createCorollary()
	{
		return this;
	}
	public boolean canCreateCorollary() { return true; }

    /**
     * Returns the localized "none" text when there are no trigger groups, or when every group is
     * empty.
     */
    public String getTriggersAsString(boolean htmlFormat)
    {
        String result = getAlertsAsString(triggerIDs, triggerIntraGroupsAND, htmlFormat);
        if (result.length() == 0)
            return Language.get("ALERT_TRIGGERS_NONE");
        return result;
    }

    public String getResetsAsString(boolean htmlFormat)
    {
        String result = getAlertsAsString(resetIDs, resetIntraGroupsAND, htmlFormat);
        if (result.length() == 0)
            return Language.get("ALERT_RESETS_NONE");
        return result;
    }

    /**
     * Builds a readable expression. For example, groups [[A,B],[C]] with AND inside, written with
     * the looked-up words as AND and OR, give " (A AND B)  OR C".
     */
    private String getAlertsAsString(ArrayList<ArrayList<Alert>> alertIDs, 
    		                         boolean intraGroupAND,
                                     boolean htmlFormat)
    {
        int groupCount = alertIDs.size();
        StringBuilder buffer = new StringBuilder();
        for (int i = 0; i < alertIDs.size(); i++)
        {
        	// this loops over each group; groups are joined with the opposite logic.
            if (i > 0)
            {
                // Groups are joined by the opposite word from the one used inside each group, with
                // the word coloured when HTML is asked for.
                buffer.append(" ");
                if (htmlFormat)
                    buffer.append("<font color=").append(ColorUtils.colorToHexRGBString(SHStyle.EXAMPLE_TEXT_COLOR)).append(">");
                buffer.append(!intraGroupAND ? Language.get("AND") : Language.get("OR"));
                if (htmlFormat)
                    buffer.append("</font>");
                buffer.append(" ");
            }
            ArrayList<Alert> group = alertIDs.get(i);
            // Brackets appear only when there are several groups and this group has more than one
            // member, so single names stay bare.
            if (groupCount > 1 && 
            	group.size() > 1)
                buffer.append(" (");
            
            // now loop over the alerts within the group
            for (int j = 0; j < group.size(); j++)
            {
                Alert alert = group.get(j);

                if (j > 0)
                {
                    if (htmlFormat)
                        buffer.append("<font color=").append(ColorUtils.colorToHexRGBString(SHStyle.EXAMPLE_TEXT_COLOR)).append(">");
                    buffer.append(" ").append(intraGroupAND ? Language.get("AND") : Language.get("OR")).append(" ");
                    if (htmlFormat)
                        buffer.append("</font>");
                }
                
                buffer.append(alert.getName());
                
            }
            // The closing bracket adds a trailing space, so a following joining word is preceded
            // by two spaces.
            if (groupCount > 1 && group.size() > 1)
                buffer.append(") ");
        }
        return buffer.toString();
    }    
}
