package utils.loggingframework.logmapping;

import utils.loggingframework.events.LogEvent;
import utils.loggingframework.filters.LogFilter;
import utils.loggingframework.targets.AbstractTarget;

/**
 * A named mapping, as made in the LogMappingWizard.
 */
public class LogMappingImpl implements LogMapping {

	private final String name;
	private final String[] logEventIDs;
	private final AbstractTarget target;
	private final LogFilter[] filters;

	public LogMappingImpl(String name, String[] logEventIDs, AbstractTarget target, LogFilter[] filters) {
		this.name = name;
		this.logEventIDs = logEventIDs;
		this.target = target;
		this.filters = filters;
	}

	public String getName() {
		return name;
	}

	public String getTargetSummary() {
		return target.getTargetSummary();
	}

	public String getLogMappingDescription() {
		return name;
	}

	/**
	 * The event's ID must be one of the mapping's; then, when there are filters, one of them must
	 * let it through.
	 */
	public boolean canLogEvent(LogEvent event) {
		for (String id : logEventIDs) {
			if (id.equalsIgnoreCase(event.getID())) {
				if (filters == null || filters.length == 0)
					return true;
				for (LogFilter f : filters)
					if (f.includeEvent(event))
						return true;
				return false;
			}
		}
		return false;
	}

	public LogFilter[] getFilters() {
		return filters;
	}

	public AbstractTarget getTarget() {
		return target;
	}

	public String[] getLogEventIDs() {
		return logEventIDs;
	}

}
