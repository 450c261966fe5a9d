/*
 * Holds the criteria for a history search: a time range, a result cap, a text filter, technician
 * name and group filters, machine IDs, a metrics-only flag, three session-type toggles and a byte
 * id. toMessage and fromMessage write and read the fields in one fixed order, so a field added to
 * one must be added at the same position in the other. The month-rounding and descending-order
 * helpers change startTime and endTime in place, and the rounding step picks its direction from
 * which of the two is larger.
 */
package com.syrorio.shelp.common.history;

import java.util.ArrayList;

import valriza.message.Message;
import utils.progtools.TimeUtil;
import utils.progtools.arrays.ArrayUtils;
import utils.string.SafeCmp;

public class SearchConfig {

	public static final int SEARCH_PERMISSION_ALL = 0;
	public static final int SEARCH_PERMISSION_GROUP = 1;
	public static final int SEARCH_PERMISSION_TECH = 2;
	
	/**
	 * The order of start and end is not enforced here, and after setDescendingOrder startTime is
	 * the larger value.
	 */
	private long startTime;
	private long endTime;
	/**
	 * Carried through clone, toMessage and toString, so it survives a round trip even though
	 * equals ignores it.
	 */
	private byte id;

	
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
	public void setTechnicianNameFilters(String[] technicianNameFilters) {
		this.technicianNameFilters = technicianNameFilters;
	}
	public void setTechnicianGroups(int[] technicianGroups) {
		this.technicianGroups = technicianGroups;
	}
	public void setMachineIDs(String[] machineIDs) {
		this.machineIDs = machineIDs;
	}
	/**
	 * Stored as given, with no check for zero or negative values.
	 */
	private int maxReturnedResults;
	
	
	
	
	private boolean returnMetricsOnly = false;
	private String textFilter;
	private String technicianNameFilters[];
	private int technicianGroups[];
	private String machineIDs[];
	/**
	 * All three session types start enabled, so a new config matches every type until
	 * setSessionTypes turns some off.
	 */
	private boolean showSupportSessions = true;
	private boolean showAccessSessions = true;
	private boolean showPresentationSessions = true;
	
	
	public String[] getMachineIDs() {
		return machineIDs;
	}
	public long getStartTime() {
		return startTime;
	}
	public long getEndTime() {
		return endTime;
	}
	public int getMaxReturnedResults() {
		return maxReturnedResults;
	}
	
	
	/**
	 * maxReturnedResults and id are not compared. machineIDs and technicianNameFilters each make
	 * two configs unequal when they differ.
	 */
	@Override
	public boolean equals(Object o) {
		if(o == null || ( o instanceof SearchConfig) == false){
			return false;
		}
		SearchConfig other = (SearchConfig)o;
		
		// Primitive fields are compared first, so a cheap mismatch returns before any string or
		// array comparison.
		if(	startTime != other.startTime || 
			endTime != other.endTime ||
			returnMetricsOnly != other.returnMetricsOnly ||
			showSupportSessions != other.showSupportSessions ||
			showAccessSessions != other.showAccessSessions ||
			showPresentationSessions != other.showPresentationSessions){
			return false;
		}
		
		if(SafeCmp.equal(textFilter, other.textFilter) == false){
			return false;
		}
		
		if(SafeCmp.containsSameElements(machineIDs, other.machineIDs) == false || 
				SafeCmp.containsSameElements(technicianNameFilters, other.technicianNameFilters) == false){
			return false;
		}
		
		if(SafeCmp.containsSameElements(technicianGroups, other.technicianGroups)==false){
			return false;
		}
		
		return true;
	}
	
	/**
	 * Arrays are copied, so changing them in the clone leaves this object unchanged.
	 */
	@Override
	public SearchConfig clone(){
		SearchConfig other = new SearchConfig();

		other.startTime = startTime;			
		other.endTime = endTime;
		other.showAccessSessions = showAccessSessions;
		other.showSupportSessions = showSupportSessions;
		other.showPresentationSessions = showPresentationSessions;	
		other.returnMetricsOnly = returnMetricsOnly;
		other.textFilter = textFilter;
		other.maxReturnedResults = maxReturnedResults;
		other.id = id;
		
		if(technicianNameFilters != null){
			other.technicianNameFilters = ArrayUtils.copyOf(technicianNameFilters, technicianNameFilters.length);
		}
		if(technicianGroups != null){
			other.technicianGroups = ArrayUtils.copyOf(technicianGroups, technicianGroups.length);
		}
		if(machineIDs != null){
			other.machineIDs = ArrayUtils.copyOf(machineIDs, machineIDs.length);
		}
		
		return other;
	}
	
	/**
	 * Splits on single spaces, trims each piece, drops empty pieces and lowercases the rest. For
	 * example, "  Foo  bar" splits into ["", "", "Foo", "", "bar"] and yields ["foo", "bar"]. A
	 * null filter returns null, while a filter of only spaces returns an empty array.
	 */
	public String[] getTextFilterAndPreProcess() {
		if(textFilter != null){
			String filters[] = textFilter.split(" ");
			ArrayList<String> newList = new ArrayList<String>();
			for(int i=0;i<filters.length;i++){
				filters[i] = filters[i].trim();
				if(filters[i].length() > 0){
					newList.add(filters[i].toLowerCase());// forcing all to lowercase
				}
			}
			return newList.toArray(new String[0]);
		}else{
			return null;
		}
		
	}
	public String[] getTechnicianNameFilters() {
		return technicianNameFilters;
	}
	public int[] getTechnicianGroups() {
		return technicianGroups;
	}
	
	@Override
	public String toString(){
		StringBuilder builder = new StringBuilder();
		builder.append("id:").append(id).append(" ");
		builder.append("start:").append(startTime).append(" -> ").append(endTime).append(" max:").append(maxReturnedResults);
		if(textFilter != null){
			builder.append(" textfilter:").append(textFilter);
		}
		if(technicianNameFilters != null && technicianNameFilters.length > 0){
			builder.append(" technames:").append(technicianNameFilters.length);
		}
		if(technicianGroups != null && technicianGroups.length > 0){
			builder.append(" techgroups:").append(technicianGroups.length);
		}
		if(machineIDs != null && machineIDs.length > 0){
			builder.append(" machines:").append(machineIDs.length);
		}
		return builder.toString();
	}
	/**
	 * Write order is long, long, int, String, String[], int[], String[], byte, then four booleans.
	 * fromMessage reads in exactly this order.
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
		return m;
	}
	
	
	/**
	 * Each read must match the write order in toMessage. One misplaced read would shift every
	 * later field and misread its type.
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
		return config;
	}
	public byte getID() {
		return id;
	}
	public void setID(byte iD) {
		id = iD;
	}
	public boolean isReturnMetricsOnly() {
		return returnMetricsOnly;
	}
	public void setReturnMetricsOnly(boolean returnMetricsOnly) {
		this.returnMetricsOnly = returnMetricsOnly;
	}
	public void setSessionTypes(boolean support, boolean access, boolean presentation){
		this.showSupportSessions = support;
		this.showAccessSessions = access;
		this.showPresentationSessions = presentation;
	}
	public boolean showSupportSessions() {
		return showSupportSessions;
	}
	public boolean showAccessSessions() {
		return showAccessSessions;
	}
	public boolean showPresentationSessions() {
		return showPresentationSessions;
	}
	
	
	/**
	 * With an ascending range, start rounds down to the first moment of its month and end rounds
	 * up to the end of its month, which widens the range. Otherwise the directions flip so that a
	 * descending range is also widened. Equal times take this branch, so one month's instant
	 * becomes that month's end as start and that month's beginning as end.
	 */
	public void roundStartAndEndTimesToStartAndEndOfMonth(){
		if(startTime < endTime){
			startTime = TimeUtil.roundTimeDownToStartOfMonth(startTime);
			endTime = TimeUtil.roundTimeUpToEndOfMonth(endTime);
		}else{
			startTime = TimeUtil.roundTimeUpToEndOfMonth(startTime);
			endTime = TimeUtil.roundTimeDownToStartOfMonth(endTime);
		}
	}

	/**
	 * Swaps the two times without checking their current order, so calling this on a range that is
	 * already descending makes it ascending again.
	 */
	public void setDescendingOrder(){
		long temp = startTime;
		startTime = endTime;
		endTime = temp;
	}
}
