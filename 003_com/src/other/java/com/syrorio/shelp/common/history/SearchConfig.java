/*
 * Holds the criteria for a session history search: a time range, a result limit, text, technician,
 * group and machine filters, and flags for which session types to show. toMessage and fromMessage
 * write and read all fourteen fields in one fixed order, so a field added to one must be added to
 * the other at the same position. equals compares the range, the flags and the filters, but not
 * id, the result limit, rangeLastModfied or searchUntilSessionID. Helper methods round the range
 * to whole months, reverse it, and split the text filter into lowercase words.
 */
package com.syrorio.shelp.common.history;

import java.util.ArrayList;

import utils.message.Message;
import utils.progtools.TimeUtil;
import utils.progtools.arrays.ArrayUtils;
import utils.string.SafeCmp;

/**
 * Search config for sessions. For Alerts use AlertSearchConfig
 */
public class SearchConfig
{
	public static final int SEARCH_PERMISSION_ALL=0;
	public static final int SEARCH_PERMISSION_GROUP=1;
	public static final int SEARCH_PERMISSION_TECH=2;
	/**
	 * startTime can be later than endTime after setDescendingOrder; the month rounding handles
	 * either order.
	 */
	private long startTime;
	private long endTime;
	private byte id;
	private int maxReturnedResults;

	private boolean returnMetricsOnly=false;

	private boolean rangeLastModfied=false;
	private String searchUntilSessionID=null;

	// filters on search data
	private String textFilter;
	private String[] technicianNameFilters;

	/**
	 * Group numbers here, names in technicianNameFilters; any of these arrays may be null, which
	 * toString and clone treat as absent.
	 */
	private int[] technicianGroups;
	private String[] machineIDs;

	/**
	 * All three session types are shown by default until setSessionTypes changes them.
	 */
	private boolean showSupportSessions=true;
	private boolean showAccessSessions=true;
	private boolean showPresentationSessions=true;


	public String[] getMachineIDs()
	{
		return machineIDs;
	}

	/**
	 * the start bound time of results
	 */
	public long getStartTime()
	{
		return startTime;
	}

	/**
	 * the end bound time of results
	 */
	public long getEndTime()
	{
		return endTime;
	}
	public int getMaxReturnedResults()
	{
		return maxReturnedResults;
	}

	public boolean equals(Object o)
	{
		if (o instanceof SearchConfig)
		{
			SearchConfig other=(SearchConfig)o;
			// Only configs with the same range and flags reach the filter checks; any other
			// object, including null, gives false.
			if (startTime==other.startTime&&
				endTime==other.endTime&&
				returnMetricsOnly==other.returnMetricsOnly&&
				showSupportSessions==other.showSupportSessions&&
				showAccessSessions==other.showAccessSessions&&
				showPresentationSessions==other.showPresentationSessions
				)
			{
				if (!SafeCmp.equal(textFilter, other.textFilter))
					return false;
				if (!SafeCmp.containsSameElements(machineIDs, other.machineIDs))
					return false;
				if (!SafeCmp.containsSameElements(technicianNameFilters, other.technicianNameFilters))
					return false;
				if (!SafeCmp.containsSameElements(technicianGroups,other.technicianGroups))
					return false;
				return true;
			} else
				return false;
		}
		return false;
	}

	/**
	 * Builds a new instance field by field; null arrays stay null and non-null ones go through
	 * ArrayUtils.copyOf at their full length.
	 */
	public SearchConfig clone()
	{
		SearchConfig other = new SearchConfig();

		other.rangeLastModfied=this.rangeLastModfied;
		other.searchUntilSessionID=this.searchUntilSessionID;

		other.startTime=this.startTime;
		other.endTime=this.endTime;
		other.showAccessSessions=this.showAccessSessions;
		other.showSupportSessions=this.showSupportSessions;
		other.showPresentationSessions=this.showPresentationSessions;
		other.returnMetricsOnly=this.returnMetricsOnly;
		other.textFilter=this.textFilter;
		other.maxReturnedResults=this.maxReturnedResults;
		other.id=this.id;

		if(technicianNameFilters!=null)
			other.technicianNameFilters=(String[])ArrayUtils.copyOf(technicianNameFilters,technicianNameFilters.length);
		if(this.technicianGroups!=null)
			other.technicianGroups=ArrayUtils.copyOf(technicianGroups, technicianGroups.length);;
		if(this.machineIDs!=null)
			other.machineIDs=(String[])ArrayUtils.copyOf(machineIDs,machineIDs.length);;

		return other;
		
	}

	/**
	 * Splits on single spaces, then trims, drops empty parts and lowercases the rest. '  Foo  Bar
	 * ' gives [foo, bar], an empty filter gives an empty array, and a null filter gives null.
	 */
	public String[] getTextFilterAndPreProcess()
	{
		if(textFilter!=null)
		{
			String[] filters=textFilter.split(" ");
			ArrayList<String> newList=new ArrayList<String>();

			for(int x=0;x<filters.length;x++)
			{
				filters[x]=filters[x].trim();
				if(filters[x].length()>0)
					newList.add(filters[x].toLowerCase());
			}

			return newList.toArray(new String[0]);
		}
		return null;
	}
	public String[] getTechnicianNameFilters()
	{
		return technicianNameFilters;
	}

	public int[] getTechnicianGroups()
	{
		return technicianGroups;
	}

	@Override
	public String toString()
	{
		// Arrays show only their length, e.g. two machine IDs appear as machines:2.
		StringBuilder builder=new StringBuilder();
		builder.append("id:").append(this.id).append(" ");
		builder.append("start:").append(startTime).append(" -> ").append(endTime).append(" max:").append(maxReturnedResults);

		if(textFilter!=null)
			builder.append(" textfilter:").append(this.textFilter);

		if(technicianNameFilters!=null&&technicianNameFilters.length>0)
			builder.append(" technames:").append(technicianNameFilters.length);

		if(technicianGroups!=null&&technicianGroups.length>0)
			builder.append(" techgroups:").append(technicianGroups.length);

		if(machineIDs!=null&&machineIDs.length>0)
			builder.append(" machines:").append(machineIDs.length);

		return builder.toString();
	}

	public Message toMessage()
	{
		Message m=new Message();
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
		return m;
	}

	/**
	 * Fills a new instance directly, so the default true session-type flags are replaced by
	 * whatever the message holds.
	 */
	public static SearchConfig fromMessage(Message m)
	{
		SearchConfig config=new SearchConfig();
		config.startTime=m.getNextLong();
		config.endTime=m.getNextLong();
		config.maxReturnedResults=m.getNextInt();
		config.textFilter=m.getNextString();
		config.technicianNameFilters=m.getNextStringArray();
		config.technicianGroups=m.getNextIntArray();
		config.machineIDs=m.getNextStringArray();
		config.id=m.getNextByte();
		config.returnMetricsOnly=m.getNextBoolean();
		
		config.showSupportSessions=m.getNextBoolean();
		config.showAccessSessions=m.getNextBoolean();
		config.showPresentationSessions=m.getNextBoolean();

		config.searchUntilSessionID=m.getNextString();
		config.rangeLastModfied=m.getNextBoolean();
		return config;
	}

	/**
	 * @return the id
	 */
	public byte getID()
	{
		return id;
	}

	public void setID(byte ID)
	{
		this.id=ID;
	}

	/**
	 * @return returnMetricsOnly - return only information related to metrics
	 */
	public boolean isReturnMetricsOnly()
	{
		return returnMetricsOnly;
	}

	/**
	 * @param returnMetricsOnly return only information related to metrics
	 */
	public void setReturnMetricsOnly(boolean returnMetricsOnly)
	{
		this.returnMetricsOnly=returnMetricsOnly;
	}


	/**
	 * Sets all three session-type flags together; no setter changes just one.
	 */
	public void setSessionTypes(boolean support, boolean access, boolean presentation)
	{
		this.showSupportSessions=support;
		this.showAccessSessions=access;
		this.showPresentationSessions=presentation;
	}

	public boolean showSupportSessions()
	{
		return this.showSupportSessions;
	}

	public boolean showAccessSessions()
	{
		return this.showAccessSessions;
	}

	public boolean showPresentationSessions()
	{
		return this.showPresentationSessions;
	}

	/**
	 * ensures that the start time and end time are at the start and end of a month respectively
	 */
	public void roundStartAndEndTimesToStartAndEndOfMonth()
	{
		// Widens the range to whole months in either direction. An ascending range rounds start
		// down to its month's start and end up to its month's end. When start is not before end,
		// including equal times, start is rounded up and end down, so a descending range also
		// grows outward.
		if(this.startTime<this.endTime)
		{
			this.startTime=TimeUtil.roundTimeDownToStartOfMonth(this.startTime);
			this.endTime=TimeUtil.roundTimeUpToEndOfMonth(this.endTime);
		}
		else
		{
			this.startTime=TimeUtil.roundTimeUpToEndOfMonth(this.startTime);
			this.endTime=TimeUtil.roundTimeDownToStartOfMonth(this.endTime);
		}
	}

	/**
	 * swaps the start and end times to reverse the order of the range
	 */
	public void setDescendingOrder()
	{
		// Swaps in every case, so calling it on a range that is already descending makes it
		// ascending again.
		long temp=this.startTime;
		this.startTime=this.endTime;
		this.endTime=temp;
	}

	public void setStartTime(long startTime)
	{
		this.startTime=startTime;
	}

	public void setEndTime(long endTime)
	{
		this.endTime=endTime;
	}

	public void setMaxReturnedResults(int maxReturnedResults)
	{
		this.maxReturnedResults=maxReturnedResults;
	}

	public void setTextFilter(String textFilter)
	{
		this.textFilter=textFilter;
	}

	public void setTechnicianNameFilters(String[] technicianNameFilters)
	{
		this.technicianNameFilters=technicianNameFilters;
	}

	public void setTechnicianGroups(int[] technicianGroups)
	{
		this.technicianGroups=technicianGroups;
	}
	
	public void setMachineIDs(String[] machineIDs)
	{
		this.machineIDs=machineIDs;
	}

	/**
	 * if the range is by last modified date (true), or by start time(false)
	 */
	public boolean getRangeLastModfied()
	{
		return rangeLastModfied;
	}

	/**
	 * set if the range is for last modfied (true) or start time(false, default)
	 */
	public void setRangeLastModfied(boolean rangeLastModfied)
	{
		this.rangeLastModfied=rangeLastModfied;
	}

	public String getSearchUntilSessionID()
	{
		return searchUntilSessionID;
	}

	public void setSearchUntilSessionID(String searchUntilSessionID)
	{
		this.searchUntilSessionID=searchUntilSessionID;
	}

}
