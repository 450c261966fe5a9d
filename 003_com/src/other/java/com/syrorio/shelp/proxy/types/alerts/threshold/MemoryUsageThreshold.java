/*
 * Defines an alert on total memory use that fires when the used percentage rises above or falls
 * below a set level, depending on over. Each machineStats call copies the figures from Stats into
 * fields that getContext exposes. It then builds a text list of the processes using the most
 * memory, sets the reason and passes the computed state to updateTriggeredState. Settings travel
 * through toMessage and fromMessage in a fixed order, and createCorollary flips the direction.
 */
package com.syrorio.shelp.proxy.types.alerts.threshold;

import com.syrorio.CentralDebugging;
import com.syrorio.shelp.common.Language;
import com.syrorio.shelp.proxy.types.Alert;
import com.syrorio.shelp.proxy.types.alerts.threshold.generic.SimplePercentThreshold;

import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.HashMap;

import utils.message.Message;
import utils.message.TypedMap;
import utils.osstats.Stats;

public class MemoryUsageThreshold extends Alert implements SimplePercentThreshold {


	public static final Object ID = "MemoryUsageTrigger";

	public boolean canCreateCorollary() {
		return true;
	}

	public String getTypeNameKey() {
		return "ALERT_MEM_NAME";
	}

	public String getTypeDescKey() {
		return "ALERT_MEM_DESC";
	}

	public String getTypeIconKey() {
		return "images/svg/technology/screen.svg,48";
	}
	
	public String getTypeOverlayKey() {
		return "images/svg/computing/memory.svg,24";
	}
	
	public String getResourceKey() {
		return "ALERT_CONFIG_TRIGGER_MEMORY_LVL";
	}
	public String getResourceUnit() {
		return "%";
	}
	/**
	 * trig is a double, so the default renders as 90.0%.
	 */
	public String getDefaultName() {
		if (over) {
			return Language.get("ALERT_MEM_OVER", trig+"%");
		} else {
			return Language.get("ALERT_MEM_UNDER", trig+"%");
		}
	}

	/**
	 * The copy keeps the level but inverts over.
	 */
	public Alert createCorollary() {
		MemoryUsageThreshold clone = (MemoryUsageThreshold) cloneWithNewID();
		clone.over = clone.over ? false : true;
		return clone;
	}
	

	double trig = 90d;
	boolean over = true;

	
	public static final String KEY_MEMORY="${CONTEXT_KEY_MEMORY_PC}";
	public static final String KEY_MEMORY_USED="${CONTEXT_KEY_MEMORY_USED}";
	public static final String KEY_MEMORY_FREE="${CONTEXT_KEY_MEMORY_FREE}";
	public static final String KEY_MEMORY_PROCS="${CONTEXT_KEY_MEMORY_PROCS}";

	
	public void setTriggerOnOver(boolean b) {
		this.over = b;
	}
	public void setTriggerPercent(double percent) {
		this.trig = percent;
	}
	public boolean getTriggerOnOver() {
		return over;
	}
	public double getTriggerPercent() {
		return trig;
	}	

	public boolean isServerSideOnly() {
		return false;
	}
	
	public void toMessage(Message m) {
		super.toMessage(m);
		m.append(trig);
		m.append(over);
	}

	/**
	 * Reads trig and then over, the same order in which toMessage writes them.
	 */
	public void fromMessage(Message m) {
		super.fromMessage(m);
		trig = m.getNextDouble();
		over = m.getNextBoolean();
	}


	public ArrayList<String> getContextKeys() {
		ArrayList<String> keys = new ArrayList<String>();
		keys.add(KEY_MEMORY);
		keys.add(KEY_MEMORY_USED);
		keys.add(KEY_MEMORY_FREE);
		keys.add(KEY_MEMORY_PROCS);
		return keys;
	}
	/**
	 * Formats with one decimal place and at least one integer digit, e.g. 92.36 becomes 92.4.
	 */
	DecimalFormat df = new DecimalFormat("#####################0.0");
	double memoryPercent;
	long memoryUsed;
	long memoryFree;
	String memoryProcs;

	public TypedMap getContext() {
		TypedMap map = new TypedMap();
		map.setString(KEY_MEMORY, df.format(memoryPercent));
		map.setString(KEY_MEMORY_USED, ""+memoryUsed);
		map.setString(KEY_MEMORY_FREE, ""+memoryFree);
		map.setString(KEY_MEMORY_PROCS, ""+memoryProcs);
		return map;
	}
	String reason;

	public String getReason() {
		return reason;
	}

	public void machineStats(Stats stats) {
		
		double memoryUsedPercent = stats.getMemoryUsedPercent();
		memoryPercent = memoryUsedPercent;
		memoryFree = (long)stats.getMemoryFree();
		memoryUsed = (long)stats.getMemoryUsed();
		// Sorting a cloned array leaves the order of the array held by stats untouched.
		Stats.ProcessStatistic[] procs = ((Stats.ProcessStatistic[]) stats.getProcessStatistics().clone());
		
		// sort by mem to find memory hogs
		Arrays.sort(procs, new Comparator<Stats.ProcessStatistic>() {
		    @Override
		    public int compare(Stats.ProcessStatistic o1, Stats.ProcessStatistic o2) {
		        Integer i1 = o1.memPercentage;
		        Integer i2 = o2.memPercentage;
		        return i2.compareTo(i1);
		    }
		});
		
		int documented = 0;
		// Tracks ids already listed, so a process that appears twice is written once.
		HashMap pids = new HashMap();
		
		StringBuffer sb = new StringBuffer();
		// Walks the sorted copy from the highest memory share down and stops after 15 distinct
		// ids. Each entry looks like '12% name (id) [args]' followed by a blank line.
		for (int i = 0; i < procs.length; i++) {
			 String PID = ""+procs[i].id;
			 if (pids.containsKey(PID) == false) {
			 	 pids.put(PID,PID);
			 	 // is new
			 	 documented++;
			 	 sb.append(procs[i].memPercentage);
			     sb.append("%");
				 sb.append(" ");
				 sb.append(procs[i].name);
				 sb.append(" (");
				 sb.append(procs[i].id);
				 sb.append(")");
				 sb.append(" [");
				 sb.append(procs[i].cmdLineArgs);
				 sb.append("]");
				 sb.append("\n\n");
			 }
			 if (documented >= 15)
			 	break;
		
		}
		memoryProcs = sb.toString();
		
		if (CentralDebugging.ALERT_MEMORY_DEBUG) System.out.println("[MemoryUsageThreshold] Memory usage is currently "+memoryUsedPercent);
		boolean state;
		
		// Comparisons are strict, so a reading equal to trig never fires. With trig 90 and over
		// true, a reading of 90.0 gives state false and a reason ending '90.0% <= 90.0%'.
		if (over && memoryUsedPercent > trig) {
			state = true;
			reason = "${ALERT_CONTEXT_MEM} "+df.format(memoryUsedPercent)+"% > " + trig + "%";
		} else if (!over && memoryUsedPercent < trig) {
			state = true;
			reason = "${ALERT_CONTEXT_MEM} "+df.format(memoryUsedPercent)+"% < " + trig + "%";
		} else {
			state = false;
			if (over)
				reason = "${ALERT_CONTEXT_MEM} "+df.format(memoryUsedPercent)+"% <= " + trig + "%";
			else 
				reason = "${ALERT_CONTEXT_MEM} "+df.format(memoryUsedPercent)+"% >= " + trig + "%";
		}
		
		updateTriggeredState(state);
	}

	
}
