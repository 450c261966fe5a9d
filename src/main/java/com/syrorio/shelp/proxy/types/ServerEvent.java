package com.syrorio.shelp.proxy.types;

import java.util.ArrayList;
import java.util.List;

import bcutil.BCUtil;

import com.syrorio.shelp.tech.hierarchy.model.TreeElement;

import utils.loggingframework.events.LogEvent;
import utils.loggingframework.filters.LogFilter;
import utils.loggingframework.logmapping.LogMapping;
import utils.loggingframework.targets.AbstractTarget;
import valriza.message.Message;
import utils.string.StringUtil;

/**
* Represents an arbitrary event on a machine, which may include a log.
*/
public class ServerEvent extends ActionableResourceContainer implements LogMapping {

	public static final String SERIALISATION_ID = "ServerEvent";

	/**
	* UI metadata; not serialised.
	*/
	private transient Object uiMetadata = null;

	/**
	* List of IDs of the LogEvents this ServerEvent can log.
	*/
	private String[] logEventIDs;

	/**
	* List of LogFilters, of which at least one must include an event when any are set.
	*/			
	private LogFilter[] filters = null;

	/**
	* (tree) Name of the server event.
	*/
	private MachineName eventName;

	/**
	* Server event UID.
	*/
	private String id = nextID();

	/**
	* Generates the next available server event UID.
	*
	* @return	next server event UID
	*/
	public static String nextID() {
		return "SE-"+Math.abs(BCUtil.getSecureRandom().nextLong());
	}

	/**
	* Get the IDs of the log events for this ServerEvent.
	*
	* @return	array of LogEvent IDs
	*/
	@Override
	public String[] getLogEventIDs() {
		return logEventIDs;
	}

	/**
	* Set the IDs of the log events for this ServerEvent.
	*
	* @param	log event IDs
	*/
	public void setLogEventIDs(String[] logIDs) {
		this.logEventIDs = logIDs;
	}

	/**
	* Sets the name of the server event as a string.
	*
	* @param	name of the server event
	*/
	public void setName(String s) {
		eventName = new MachineName(s);
	}

	/**
	* Sets the name of the server event.
	*
	* @param	name of the server event
	*/
	@Override
	public void setName(MachineName name) {
		eventName = name;
	}

	/**
	* Retrieves the name of the server event.
	*
	* @return	name of the server event
	*/
	@Override
	public MachineName getName() {
		return eventName;
	}

	/**
	* Creates a test ServerEvent object.
	*
	* @return	test ServerEvent object
	*/
	public static ServerEvent createTestAlert() {
		ServerEvent sea = new ServerEvent();
		return sea;
	}

	/**
	 * {@see TreeElement#copyStateFrom(TreeElement)}
	 */
	@Override
	public Machine.MachineChanges copyStateFrom(TreeElement sourceElement) {
		// Only filters, log event IDs and targets are taken from the source. ID and name stay as
		// they are, and a differing name is reported only through nameChange.
		ServerEvent source = (ServerEvent)sourceElement;
		
		Machine.MachineChanges changes = new Machine.MachineChanges();
		changes.nameChange = false;
		// Both names must be non-null here, or this throws.
		if (!sourceElement.getName().equals(getName())) {
			changes.nameChange = true;
		}					

		// The arrays are shared with the source rather than copied, so changing an element affects
		// both events.
		filters = source.getFilters();
		logEventIDs = source.logEventIDs;
		targets = source.targets;
		return changes;

	}
	
	/**
	* Returns the target for this actionable resource container.
	*
	* @return	target
	*/
	@Override
	public AbstractTarget getTarget() {
		if ((targets != null) && (targets.length > 0)) {
			return targets[0];
		}
			
		return null;
	}

	/**
	* Sets the target for this actionable resource container.
	*
	* @param	target
	*/
	public void setTarget(AbstractTarget target) {
		// Only slot 0 is written. Any further targets are kept as they are.
		if ((targets == null) || (targets.length == 0)) {
			targets = new AbstractTarget[1];			
		}			
		
		targets[0] = target;
	}

	/**
	 * Returns the UID of this server event.
	 *
	 * @return	server event UID
	 */
	@Override
	public String getID() {
		return id;
	}

	/**
	 * <p>Does this TreeElement match a given filter string.</p>
	 * @param filter A filter of some kind (case insensitive).
	 * @return true if the filter matches this TreeElement
	 */
	@Override
	public boolean matchesFilter(String filter) {
		// Both filter and name must be non-null. Lower-casing both sides makes the match
		// case-insensitive.
		filter = filter.toLowerCase();
		MachineName name = getName();
		if (name.toString().toLowerCase().contains(filter))
			return true;

		return false;
	}

	/**
	 * Returns UI metadata for this TreeElement.
	 *
	 * @return null or the metadata set
	 */
	public Object getUIMetadata() {
		return uiMetadata;
	}

	/**
	 * Set UI metadata for this TreeElement.
	 */
	public void setUIMetadata(Object metadata) {
		uiMetadata = metadata;
	}

	/**
	 * Returns the String representation of this ServerEvent.  This is the ServerEvent's name.
	 *
	 * @return	string representation of this ServerEvent
	 */
	@Override
	public String toString() {
		return getName().toString();
	}

	/**
	 * Get the time at which this ServerEvent was triggered in UTC epoch time.
	 *
	 * @return always 0 for a ServerEvent
	 */
	public long getPreviousTriggerTime() {
		return 0;
	}

	/**
	 * Get the duration for which this alert has been active.
	 *
	 * @return always 0 for a ServerEvent
	 */
	public long getTriggerDuration() {
		return 0;
	}

	/**
	 * Identity is the ID alone. Events with the same ID are equal even if their names or filters
	 * differ.
	 */
	@Override
	public boolean equals(Object o) {
		if (o instanceof ServerEvent) {
			ServerEvent m = (ServerEvent)o;
			return StringUtil.equal(m.getID(), getID());
		}
		else return false;
	}

	@Override
	public int hashCode() {
		String eventID = getID();
		return eventID == null ? 0 : eventID.hashCode();
	}

	/*
	* Reconstructs an ServerEvent based upon a binary message.
	*
	* @param	version
	* @param	binary message
	*/
	@Override
	public void fromMessage(byte version, Message m) {
		super.fromMessage(version, m);
		// The read order must mirror toMessage: ID, name, log event IDs, filter count, then one
		// nested message per filter.
		this.id = m.getNextString();
		this.eventName = MachineName.extractFromNameWithGroup(m.getNextString());
		this.logEventIDs = m.getNextStringArray();
			
		int filterCount = m.getNextInt();
		// A negative count is rejected. A count of zero gives an empty array, never null, which
		// canLogEvent treats like no filters.
		if (filterCount < 0) {
			throw new IllegalArgumentException("Invalid filter count: " + filterCount);
		}
		List<LogFilter> filterList = new ArrayList<LogFilter>();
		for (int i=0; i<filterCount; i++) {
			Message filterMessage = m.getNextMessage();
			LogFilter f = LogFilter.newFromMessage(filterMessage);
			filterList.add(f);
		}
		this.filters = filterList.toArray(new LogFilter[filterList.size()]);
	}

	/**
	* Converts this ServerEvent into a binary message.
	*
	* @param	m	message to append to
	*/
	@Override
	public void toMessage(Message m) {
		super.toMessage(m);
		m.append(this.id);			
			
		if (this.eventName == null) {
			// The cast selects the String overload of append for the null value.
			m.append((String)null);				
		}
		else {
			m.append(this.eventName.toString());				
		}
			
		m.append(this.logEventIDs);			
			
		if (this.filters == null) {
			// Null filters are written as a count of 0, so they come back as an empty array.
			m.append(0);
		}
		else {
			m.append(this.filters.length);
			for (LogFilter filter : this.filters) {
				// Each filter gets its own nested message so fromMessage can read it with
				// getNextMessage.
				Message filterMessage = new Message();
				filter.toMessage(filterMessage);
				m.append(filterMessage);
			}
		}
	}

	/**
	 * @see utils.loggingframework.logmapping.LogMapping#getFilters()	 
	 */
	@Override
	public LogFilter[] getFilters() {
		return filters;
	}

	/**
	* Returns the static, unique serialisation ID for this type.
	*
	* @return	serialisation ID
	*/
	@Override
	public String getSerialisationID() {
		return SERIALISATION_ID;
	}

	/**
	 * Sets filters for this ServerEvent.
	 */
	public void setFilters(LogFilter[] filters) {
		this.filters = filters;
	}

	/**
	 * (see LogMapping#getLogMappingDescription)
	 */
	@Override
	public String getLogMappingDescription() {
		return this.toString();
	}

	/**
	 * (see LogMapping#canLogEvent(LogEvent)).
	 * @param event The LogEvent knocking on the LogMaping's door.
	 * @return true if this LogMapping can handle this event.	
	 */
	@Override
	public boolean canLogEvent(LogEvent event) {
		// An inactive event never logs. Otherwise the event ID must match a listed ID, ignoring
		// case. With no filters any match passes; with filters, at least one must include the
		// event.
		if (!isActive())
			return false;

		// Null log event IDs mean nothing can be logged.
		if (logEventIDs != null) {
			for (String supportedID : logEventIDs) {
				if (supportedID.equalsIgnoreCase(event.getID())) {
					if (filters == null || filters.length == 0) {
						return true;
					} else {
						for (int ii=0; ii<filters.length; ++ii) {
							LogFilter filter = filters[ii];
							if (filter.includeEvent(event)) {
								return true;
							}
						}							
					}
				}
			}
		}

		return false;
	}

}
