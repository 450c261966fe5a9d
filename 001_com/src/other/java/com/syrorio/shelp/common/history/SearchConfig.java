/*
 * Holds the filter for a session-history search: a time range, a result cap, text, technician,
 * group and machine filters, and flags for which session types to include. The fields are set
 * through setters, copied by clone, and sent as a Message by toMessage. fromMessage rebuilds the
 * config by reading the values back in the exact order toMessage wrote them. The two range helpers
 * change startTime and endTime in place, so their order relative to each other and to
 * serialization decides what range is sent.
 */
package com.syrorio.shelp.common.history;

import valriza.message.Message;

import utils.progtools.TimeUtil;
import utils.progtools.arrays.ArrayUtils;
import utils.string.StringUtil;

public class SearchConfig {
	
	/**
	 * The relative order of startTime and endTime gives the search direction: setDescendingOrder
	 * swaps them, and the month-rounding method checks which one is smaller.
	 */
	private long startTime;
	private long endTime;
	private byte id;
	
	private int maxReturnedResults;
	private boolean returnMetricsOnly = false;
	private boolean rangeLastModfied = false;
	
	private String searchUntilSessionID = null;
	private String searchForSessionID = null;
	
	private String textFilter;
	private String [] technicianNameFilters;
	private int[] technicianGroups;
	private String [] machineIDs;
	
	private boolean showSupportSessions = true;
	private boolean showAccessSessions = true;
	private boolean showPresentationSessions = true;
	private boolean showRemoteWorkSessions = true;
	
	
	/**
	 * Compares the times, the metrics flag, the four session-type flags, the text filter and the
	 * three filter arrays; id, maxReturnedResults, rangeLastModfied and both session-ID fields are
	 * not compared. The arrays are compared regardless of order, so machine IDs {"a","b"} match
	 * {"b","a"}.
	 */
	public boolean equals(Object o){
		if(o instanceof SearchConfig){
			SearchConfig other = (SearchConfig)o;
			if(this.startTime != other.startTime) return false;
			if(this.endTime != other.endTime) return false;
			if(this.returnMetricsOnly != other.returnMetricsOnly) return false;
			if(this.showSupportSessions != other.showSupportSessions) return false;
			if(this.showAccessSessions != other.showAccessSessions) return false;
			if(this.showPresentationSessions != other.showPresentationSessions) return false;
			if(this.showRemoteWorkSessions != other.showRemoteWorkSessions) return false;
			if(!StringUtil.equalSafe(this.textFilter, other.textFilter)) return false;
			if(!ArrayUtils.equalOrderIndependent(this.machineIDs, other.machineIDs)) return false;
			if(!ArrayUtils.equalOrderIndependent(this.technicianNameFilters, other.technicianNameFilters)) return false;
			if(!ArrayUtils.equalOrderIndependent(this.technicianGroups, other.technicianGroups)) return false;
			return true;
		}else{
			return false;
		}
	}
	
	
	/**
	 * Copies scalar and String fields directly and passes each non-null array through
	 * ArrayUtils.copyOf at its full length; a null array stays null in the result.
	 */
	public SearchConfig clone(){
		SearchConfig other = new SearchConfig();
		other.rangeLastModfied = rangeLastModfied;
		other.searchUntilSessionID =searchUntilSessionID;
		other.searchForSessionID = searchForSessionID;
		other.startTime = startTime;
		other. endTime = endTime;
		other.showAccessSessions = showAccessSessions;
		other.showRemoteWorkSessions = showRemoteWorkSessions;
		other.showSupportSessions = showSupportSessions;
		other.showPresentationSessions = showPresentationSessions;
		other.returnMetricsOnly = returnMetricsOnly;
		other.textFilter = textFilter;
		other.maxReturnedResults = maxReturnedResults;
		other.id = id;
		
		if(this.technicianNameFilters != null){
			other.technicianNameFilters = ArrayUtils.copyOf(technicianNameFilters, technicianNameFilters.length);
		}
		if(this.technicianGroups != null){
			other.technicianGroups = ArrayUtils.copyOf(technicianGroups, technicianGroups.length);
		}
		if(this.machineIDs != null){
			other.machineIDs = ArrayUtils.copyOf(machineIDs  , machineIDs .length);
		}
		return other;
	}
	
	
	/**
	 * Gives only the counts of the filter arrays, not their contents; for example, three machine
	 * IDs print as " machines:3".
	 */
	public String toString(){
		StringBuilder buider = new StringBuilder();
		buider.append("id:").append(id).append(" ");
		buider.append("start:").append(startTime).append(" -> ").append(endTime).append(" ").append("max:").append(maxReturnedResults);
		
		if(textFilter != null){
			buider.append(" textfilter:").append(textFilter);
		}
		if(technicianNameFilters != null && technicianNameFilters.length > 0){
			buider.append(" technames:").append(technicianNameFilters.length);
		}
		if(technicianGroups != null && technicianGroups.length > 0){
			buider.append(" techgroups:").append(technicianGroups.length);
		}
		if(this.machineIDs != null && this.machineIDs.length > 0){
			buider.append(" machines:").append(machineIDs.length);
		}
		
		return buider.toString();
	}

	
	/**
	 * The append order is the wire format, and fromMessage reads it back in the same sequence. A
	 * field added here must be read at the same position there, and the two methods end with the
	 * same last field.
	 */
	public Message toMessage(){
		Message m = new Message();
		m.append(startTime);
		m.append(endTime);
		m.append(maxReturnedResults);
		m.append(textFilter);
		m.append(technicianNameFilters);
		m.append(technicianGroups);
		m.append(machineIDs);
		m.append(id);
		m.append(returnMetricsOnly);
		m.append(showSupportSessions);
		m.append(showAccessSessions);
		m.append(showPresentationSessions);
		m.append(searchUntilSessionID);
		m.append(rangeLastModfied);
		m.append(searchForSessionID);
		m.append(showRemoteWorkSessions);
		return m;
	}
	
	/**
	 * Each read must match toMessage's type and position; one read out of step shifts every read
	 * after it.
	 */
	public static SearchConfig fromMessage(Message m){
		SearchConfig config = new SearchConfig();
		config.startTime = m.getNextLong();
		config.endTime = m.getNextLong();
		config.maxReturnedResults = m.getNextInt();
		config.textFilter = m.getNextString();
		config.technicianNameFilters = m.getNextStringArray();
		config.technicianGroups = m.getNextIntArray();
		config.machineIDs = m.getNextStringArray();
		config.id = m.getNextByte();
		config.returnMetricsOnly = m.getNextBoolean();
		config.showSupportSessions = m.getNextBoolean();
		config.showAccessSessions = m.getNextBoolean();
		config.showPresentationSessions = m.getNextBoolean();
		config.searchUntilSessionID = m.getNextString();
		config.rangeLastModfied = m.getNextBoolean();
		config.searchForSessionID = m.getNextString();
		config.showRemoteWorkSessions = m.getNextBoolean();
		return config;
	}
	
	public void setID(byte ID){
		this.id = ID;
	}

	public boolean isReturnMetricsOnly() {
		return returnMetricsOnly;
	}

	public void setReturnMetricsOnly(boolean returnMetricsOnly) {
		this.returnMetricsOnly = returnMetricsOnly;
	}


	public void setSessionTypes(boolean support, boolean access, boolean presentation, boolean remoteWork) {
		this.showSupportSessions = support;
		this.showAccessSessions = access;
		this.showPresentationSessions = presentation;
		this.showRemoteWorkSessions = remoteWork;
	}

	/**
	 * Both times are rounded outward from the range. An ascending range (start < end) moves start
	 * down to the start of its month and end up to the end of its month. A descending or equal
	 * range does the reverse, so equal times end up as a descending range covering that month.
	 */
	public void roundStartAndEndTimesToStartAndEndOfMonth(){
		if(startTime < endTime){
			startTime = TimeUtil.roundTimeDownToStartOfMonth(startTime);
			endTime   = TimeUtil.roundTimeUpToEndOfMonth(endTime);
		}else{
			startTime = TimeUtil.roundTimeUpToEndOfMonth(startTime);
			endTime   = TimeUtil.roundTimeDownToStartOfMonth(endTime);
		}
	}
	
	/**
	 * Swaps the times without checking them, so it only produces a descending range if they were
	 * ascending; calling it twice restores the original order.
	 */
	public void setDescendingOrder(){
		long temp = this.startTime;
		this.startTime = this.endTime;
		this.endTime = temp;
	}

	public void setStartTime(long startTime) {
		this.startTime = startTime;
	}


	public void setEndTime(long endTime) {
		this.endTime = endTime;
	}


	public void setMaxReturnedResults(int maxReturnedResults) {
		this.maxReturnedResults = maxReturnedResults;
	}


	public void setTextFilter(String textFilter) {
		this.textFilter = textFilter;
	}


	/**
	 * Stores the caller's array reference, so later changes the caller makes to that array show up
	 * in this config; only clone passes arrays through ArrayUtils.copyOf.
	 */
	public void setTechnicianNameFilters(String[] technicianNameFilters) {
		this.technicianNameFilters = technicianNameFilters;
	}


	public void setTechnicianGroups(int[] technicianGroups) {
		this.technicianGroups = technicianGroups;
	}


	public void setMachineIDs(String[] machineIDs) {
		this.machineIDs = machineIDs;
	}
	

}
