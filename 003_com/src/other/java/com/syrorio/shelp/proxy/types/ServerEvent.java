package com.syrorio.shelp.proxy.types;

import java.util.ArrayList;
import java.util.List;

import bcutil.BCUtil;

import com.syrorio.shelp.proxy.logging.access.RemoteMachineOfflineExtended;
import com.syrorio.shelp.tech.hierarchy.model.TreeElement;

import utils.loggingframework.events.LogEvent;
import utils.loggingframework.filters.LogFilter;
import utils.loggingframework.logmapping.LogMapping;
import utils.loggingframework.targets.AbstractTarget;
import valriza.message.Message;
import utils.string.StringUtil;

public class ServerEvent extends ActionableResourceContainer implements LogMapping
{
	public static final String SERIALISATION_ID="ServerEvent";
	
	/**
	 * A ServerEvent can support arbitrary UI metadata, using this mechanism, which
	 * local attaches can use to get visual data specific to their rendering.
	 */
	private transient Object uiMetadata=null;
	
	// these should match the ID strings of log events in the IO layer
	private String[] logEventIDs;
	private LogFilter[] filters=null;
	
	private MachineName eventName;
	/**
	 * Every new event gets a fresh random ID; fromMessage replaces it with the stored one.
	 */
	private String id=nextID();
	/**
	 * 5*60*1000 = 300000 ms.
	 */
	private long remoteAccessMachineExtendedTimeout=5*60*1000; // default to 5 mins
	
	public void setRemoteAccessExtendedTimeout(long timeout)
	{
		remoteAccessMachineExtendedTimeout=timeout;
	}
	
	public static String nextID()
	{
		return "SE-"+Math.abs(BCUtil.getSecureRandom().nextLong());
	}
	
	public String[] getLogEventIDs()
	{
		return logEventIDs;
	}

	public void setLogEventIDs(String[] logIDs)
	{
		this.logEventIDs=logIDs;
	}
	
	public void setName(String s)
	{
		eventName=new MachineName(s);
	}
	
	public void setName(MachineName name)
	{
		eventName=name;
	}
	
	public MachineName getName()
	{
		return eventName;
	}
	
	public static ServerEvent createTestAlert()
	{
		ServerEvent sea=new ServerEvent();
		return sea;
	}

	/**
	 * Overwrite any important settings in this event with
	 * ones in the source. Return a class indicating what changes have been made
	 * @param sourceElement
	 */
	public Machine.MachineChanges copyStateFrom(TreeElement sourceElement)
	{
		// Throws ClassCastException for anything but a ServerEvent. The arrays are shared with the
		// source, not copied. Name, ID and the extended timeout are left as they are, and a rename
		// is only reported in the result.
		ServerEvent source=(ServerEvent)sourceElement;
		Machine.MachineChanges changes=new Machine.MachineChanges();
		changes.nameChange=false;
		if (!sourceElement.getName().equals(getName()))
		{
			changes.nameChange=true;
		}
		// copy local fields
		filters=source.getFilters();
		logEventIDs=source.logEventIDs;
		this.triggerTargets=source.triggerTargets;
		this.resetTargets=source.resetTargets;
		
		return changes;
	}

	/**
	 * Obtain an array of the targets for this event
	 */
	public AbstractTarget[] getTargets()
	{
		return triggerTargets;
	}

	/**
	 * Set the array of targets for this event
	 * 
	 * @param target
	 */
	public void setTargets(AbstractTarget[] target)
	{
		this.triggerTargets=target;
	}

	/**
	 * @return this event ID, this reference will not change, even though the event can be renamed
	 */
	public String getID()
	{
		return id;
	}

	public boolean matchesFilter(String filter)
	{
		filter=filter.toLowerCase();
		MachineName name=getName();
		// Case-insensitive substring match on the full path, including groups.
		return name.toString().toLowerCase().contains(filter);
	}

	/**
	 * A ServerEvent can support arbitrary UI metadata, using this mechanism, which
	 * local attaches can use to get visual data specific to their rendering.
	 * @return UI metadata associated with the element
	 */
	public Object getUIMetadata()
	{
		return uiMetadata;
	}

	/**
	 * Set the UI metadata
	 * @param metadata
	 */
	public void setUIMetadata(Object metadata)
	{
		this.uiMetadata=metadata;
	}
	
	/**
	 * Full name including the group path
	 */
	public String toString()
	{
		return getName().toString();
	}

	public long getPreviousTriggerTime()
	{
		return 0;
	}
	
	public long getTriggerDuration()
	{
		return 0;
	}

	public boolean equals(Object o)
	{
		if (o instanceof ServerEvent)
		{
			ServerEvent m=(ServerEvent)o;
			// Identity is the ID alone, so a renamed event stays equal to its earlier self.
			return StringUtil.equal(m.getID(),getID());
		}
		return false;
	}

	public int hashCode()
	{
		String eventID=getID();
		return eventID==null?0:eventID.hashCode();
	}

	public long getRemoteAccessMachineExtendedTimeout()
	{
		return remoteAccessMachineExtendedTimeout;
	}
	
	public boolean includesRemoteAccessOfflineExtendedEvent()
	{
		if (logEventIDs==null) return false;
		for (String logEventID : logEventIDs)
		{
			if (logEventID.equals("RemoteMachineOfflineExt"))
			{
				return true;
			}
		}
		return false;
	}
	
	// ***************************
	// ** MESSAGING **
	// ***************************
	
	public void fromMessage(byte version,Message m)
	{
		super.fromMessage(version,m);

		// Read order must mirror toMessage: parent fields, ID, path string, log event IDs, filter
		// count, filters, then the appended message.
		this.id=m.getNextString();
		// The name travels as its toString path, with slashes in group parts escaped.
		eventName=MachineName.extractFromNameWithGroup(m.getNextString());

		// log event triggers
		logEventIDs=m.getNextStringArray();
		
		int filterCount=m.getNextInt();
		List<LogFilter> filterList=new ArrayList<LogFilter>();
		// Stops early if the stream runs out before filterCount filters have been read.
		for (int i=0;i<filterCount&&m.hasNext();i++)
		{
			Message filterMessage=m.getNextMessage();
			LogFilter f=LogFilter.newFromMessage(filterMessage);
			filterList.add(f);
		}
		filters=filterList.toArray(new LogFilter[filterList.size()]);
		
		// create new fields at the end of stream
		if (m.hasNext())
		{
			Message newerStuff=m.getNextMessage();
			this.fromMessageAppend(newerStuff);
		}
	}

	public void toMessage(Message m)
	{
		super.toMessage(m);

		m.append(id);
		if (eventName==null) m.append((String)null);
		else m.append(eventName.toString());
		
		m.append(logEventIDs);
		
		if (filters==null) m.append(0);
		else
		{
			m.append(filters.length);
			
			for (LogFilter filter:filters)
			{
				Message filterMessage=new Message();
				filter.toMessage(filterMessage);
				m.append(filterMessage);
			}
		}
		
		// append message added for later versions
		m.append(toMessageAppend());
	}
	
	protected Message toMessageAppend()
	{
		Message m=new Message();
		Message parent=super.toMessageAppend();
		m.append(parent);
		
		// The timeout is written only when the event IDs include "RemoteMachineOfflineExt".
		// fromMessageAppend tests the same condition, which relies on logEventIDs having been read
		// first.
		if (includesRemoteAccessOfflineExtendedEvent())
		{
			m.append(remoteAccessMachineExtendedTimeout);
		}
		
		return m;
	}
	
	protected void fromMessageAppend(Message m)
	{
		// The parent's append data is nested first, as toMessageAppend wrote it.
		super.fromMessageAppend(m.getNextMessage());
		// Streams with a version below 12 carry no timeout, so the default stays.
		if (version>=12)
		{
			if (includesRemoteAccessOfflineExtendedEvent())
			{
				remoteAccessMachineExtendedTimeout=m.getNextLong();
			}
		}
	}

	public LogFilter[] getFilters()
	{
		return filters;
	}

	public String getSerialisationID()
	{
		return SERIALISATION_ID;
	}

	public void setFilters(LogFilter[] filters)
	{
		this.filters=filters;
	}

	public String getLogMappingDescription()
	{
		return this.toString();
	}

	public boolean canLogEvent(LogEvent event)
	{
		if (!isActive()) return false;
		if (logEventIDs!=null)
		{
			for (String supportedID : logEventIDs)
			{
				if (supportedID.equalsIgnoreCase(event.getID()))
				{
					// Extended offline events are only triggered on prolonged offline events
					if (event instanceof RemoteMachineOfflineExtended)
					{
						RemoteMachineOfflineExtended eventExt=(RemoteMachineOfflineExtended)event;
						// Too short an outage skips only this ID; a later matching ID in the list
						// can still accept the event.
						if (eventExt.offlineDuration<remoteAccessMachineExtendedTimeout) continue;
					}
					// With no filters, every event with a matching ID is accepted. Otherwise any
					// one filter accepting is enough.
					if (filters==null||filters.length==0) return true;
					for (LogFilter filter : filters)
					{
						if (filter.includeEvent(event)) return true;
					}
				}
			}
		}
		return false;
	}
}
