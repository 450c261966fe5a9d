/*
 * Defines an alert on the CPU share of a single process: either the busiest process overall or the
 * busiest one whose name matches a pattern. Each machineStats call picks that process and compares
 * its share with trig in the direction set by over. It then fills the context fields and a list of
 * the top CPU users and passes the state to updateTriggeredState. The match string, level and
 * direction are set through the setters or fromMessage, and toMessage writes them in the same
 * order. createCorollary flips the direction.
 */
package com.syrorio.shelp.proxy.types.alerts.threshold;

import com.syrorio.shelp.common.Language;
import com.syrorio.shelp.proxy.types.Alert;
import com.syrorio.shelp.proxy.types.alerts.threshold.generic.SimpleProcessThreshold;

import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.HashMap;
import java.util.regex.Pattern;

import valriza.message.Message;
import utils.message.TypedMap;
import utils.osstats.Stats;
import utils.string.SimpleRegex;

public class ProcCpuUsageThreshold extends Alert implements SimpleProcessThreshold {

	public static final Object ID = "ProcCpuUsageTrigger";
	
	public boolean canCreateCorollary() {
		return true;
	}
	

	public String getTypeNameKey() {
		return "ALERT_PROC_CPU_NAME";
	}

	public String getTypeDescKey() {
		return "ALERT_PROC_CPU_DESC";
	}

	public String getTypeIconKey() {
		return "images/svg/computing/window.svg,48";
	}
	
	public String getTypeOverlayKey() {
		return "images/svg/charts/meter.svg,24";
	}
	
	public String getResourceKey() {
		return "ALERT_CONFIG_TRIGGER_CPU_LVL";
	}
	
	public String getResourceUnit() {
		return "%";
	}
	
	/**
	 * Turns a null match into an empty one, and an empty match is named as any process.
	 */
	private String getProcName() {
		if (procMatch == null)
			procMatch = "";
		if (procMatch.length() == 0)
			return Language.get("ALERT_ANY");
		else 
			return "'"+procMatch+"'";
	}

	public String getDefaultName() {
		if (over) {
			return Language.get("ALERT_PROC_CPU_OVER", getProcName(), trig+"%");
		} else {
			return Language.get("ALERT_PROC_CPU_UNDER", getProcName(), trig+"%");
		}
	}

	/**
	 * The copy keeps the match string and the level but inverts over.
	 */
	public Alert createCorollary() {
		ProcCpuUsageThreshold clone = (ProcCpuUsageThreshold) cloneWithNewID();
		clone.over = clone.over ? false : true;
		return clone;
	}
	

	double trig = 90d;
	boolean over = true;
	/**
	 * Null or empty means any process. Otherwise a pattern built by SimpleRegex from this text
	 * must match the whole process name.
	 */
	String procMatch = null;


	// keys

	public static final String KEY_CPU="${CONTEXT_KEY_PCPU}";
	public static final String KEY_CPU_PROC="${CONTEXT_KEY_PCPU_PROC}";
	public static final String KEY_CPU_PID="${CONTEXT_KEY_PCPU_PID}";
	public static final String KEY_CPU_CMD="${CONTEXT_KEY_PCPU_CMD}";
	public static final String KEY_CPU_SUMMARY="${CONTEXT_KEY_PCPU_SUMMARY}";
	public static final String KEY_CPU_PROCS="${CONTEXT_KEY_PCPU_PROCS}"; // top procs

	/*
	 *  settings
	 */

	public void setTriggerOnOver(boolean b) {
		this.over = b;
	}
	public void setTriggerPercent(double percent) {
		this.trig = percent;
	}

	public double getTriggerPercent() {
		return trig;
	}
	public boolean getTriggerOnOver() {
		return over;
	}
	public void setMatchString(String match) {
		this.procMatch = match;
	}
	public String getMatchString() {
		return procMatch;
	}
	public boolean isServerSideOnly() {
		return false;
	}
	
	public void toMessage(Message m) {
		super.toMessage(m);
		m.append(trig);
		m.append(over);
		m.append(procMatch);
	}

	/**
	 * Reads trig, over and procMatch in the same order in which toMessage writes them.
	 */
	public void fromMessage(Message m) {
		super.fromMessage(m);
		trig = m.getNextDouble();
		over = m.getNextBoolean();
		procMatch = m.getNextString();
	}


	public ArrayList<String> getContextKeys() {
		ArrayList<String> keys = new ArrayList<String>();
		keys.add(KEY_CPU);
		keys.add(KEY_CPU_PROC);
		keys.add(KEY_CPU_PID);
		keys.add(KEY_CPU_CMD);
		keys.add(KEY_CPU_SUMMARY);
		keys.add(KEY_CPU_PROCS);
		return keys;
	}	

	String reason;

	public String getReason() {
		return reason;
	}
	
	DecimalFormat df = new DecimalFormat("########0.0");
	String cpuProcs;
	String cpuCmd, cpuName, cpuPid, cpuSummary;
	/**
	 * Holds -99.0 until the first machineStats call; getContext formats it with one decimal.
	 */
	double cpuUsage = -99.0;

	public TypedMap getContext() {
		TypedMap map = new TypedMap();
		map.setString(KEY_CPU, df.format(cpuUsage));
		map.setString(KEY_CPU_PROC, cpuName);
		map.setString(KEY_CPU_CMD, cpuCmd);
		map.setString(KEY_CPU_PID, cpuPid);
		map.setString(KEY_CPU_SUMMARY, cpuSummary);
		map.setString(KEY_CPU_PROCS, cpuProcs);
		return map;
	}


	public void machineStats(Stats stats) {
		// Working on a clone lets the later sort reorder processes without touching the array held
		// by stats.
		Stats.ProcessStatistic[] procs = stats.getProcessStatistics().clone();
		boolean state;
		
		// Because max starts at 0 and the comparison is strict, a process is picked only when its
		// share is above 0. On ties, the first process in the array is kept.
		double max = 0d;
		if (procMatch == null)
			procMatch = "";

		Pattern pattern = null;
		if (procMatch.length() > 0) {
			pattern = SimpleRegex.simpleToPattern(procMatch, false);
		}
			
		Stats.ProcessStatistic matchedProc = null;
		
		for (Stats.ProcessStatistic proc : procs) {

			if (pattern == null) {
				// match any name
				if (proc.cpuPercentage > max) {
					matchedProc = proc;
					max = proc.cpuPercentage;
				}
			} else {
				// match on pattern
				if (pattern.matcher(proc.name).matches()) {
					if (proc.cpuPercentage > max) {
						matchedProc = proc;
						max = proc.cpuPercentage;
					}
				}
			}
		}
	
		// When nothing is picked, max stays 0, so with over false and a positive trig the alert
		// fires. For example, with trig 90 a matched process at 95 fires only when over is true.
		if (over && max > trig) {
			state = true;
		} else if (!over && max < trig) {
			state = true;
		} else {
			state = false;
		}
		
		if (matchedProc != null) {
	
			// A share equal to trig takes the '<' text, e.g. 90% with trig 90 reads '90% < 90.0%'.
			if (max > trig) {
				reason = "${PROCESS} "+matchedProc.name +" ("+matchedProc.id+") ${CPU} " + matchedProc.cpuPercentage+ "% > " + trig + "%";
			} else {
				reason = "${PROCESS} "+matchedProc.name +" ("+matchedProc.id+") ${CPU} " + matchedProc.cpuPercentage+ "% < " + trig + "%";
			}
			
			cpuSummary = matchedProc.cpuPercentage+ "% " + matchedProc.name + " ("+matchedProc.id+") ["+matchedProc.cmdLineArgs+"]";
			cpuCmd = matchedProc.cmdLineArgs;
			cpuName = matchedProc.name;
			cpuPid = matchedProc.id;
			cpuUsage = matchedProc.cpuPercentage;
			
		} else {
			// Clearing the context fields keeps an earlier call's process from being reported.
			reason = "${ALERT_CONTEXT_NO_MATCHED_PROC}";
			cpuSummary = null;
			cpuCmd = null;
			cpuName = null;
			cpuPid = null;
			cpuUsage = 0d;
		}
		
		
		// sort by CPU to find cpu hogs
		Arrays.sort(procs, new Comparator<Stats.ProcessStatistic>() {
		    @Override
		    public int compare(Stats.ProcessStatistic o1, Stats.ProcessStatistic o2) {
		        Integer i1 = o1.cpuPercentage;
		        Integer i2 = o2.cpuPercentage;
		        return i2.compareTo(i1);
		    }
		});
		
		int documented = 0;
		HashMap pids = new HashMap();
		
		StringBuffer sb = new StringBuffer();
		for (int i = 0; i < procs.length; i++) {
			 String PID = ""+procs[i].id;
			 if (pids.containsKey(PID) == false) {
			 	 pids.put(PID,PID);
			 	 // is new
			 	 documented++;
			 	 sb.append(procs[i].cpuPercentage);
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
		cpuProcs = sb.toString();
		
		updateTriggeredState(state);

	}

}
