package utils.loggingframework.logmapping;

import utils.loggingframework.events.LogEvent;
import utils.loggingframework.filters.LogFilter;
import utils.loggingframework.targets.AbstractTarget;

/**
 * Sends the events of some IDs, as far as its filters let them through, to a target.
 */
public interface LogMapping {

	String getLogMappingDescription();

	boolean canLogEvent(LogEvent event);

	/**
	 * null or empty when every event of the IDs is logged.
	 */
	LogFilter[] getFilters();

	AbstractTarget getTarget();

	String[] getLogEventIDs();

}
