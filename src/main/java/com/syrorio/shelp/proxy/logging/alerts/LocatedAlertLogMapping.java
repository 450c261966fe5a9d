package com.syrorio.shelp.proxy.logging.alerts;

import utils.loggingframework.events.LogEvent;
import utils.loggingframework.filters.LogFilter;
import utils.loggingframework.logmapping.LogMapping;
import utils.loggingframework.targets.AbstractTarget;

/**
 * A LogMapping for located alert events.
 */
public class LocatedAlertLogMapping implements LogMapping {

    /**
     * Shared instance; every event mapped through it goes to the single target below.
     */
    public static final LogMapping INSTANCE = new LocatedAlertLogMapping();

    private LocatedAlertAbstractTarget target = new LocatedAlertAbstractTarget();

    @Override
    public String getLogMappingDescription() {
        return "Located Alert Log Mapping";
    }

    /**
     * This check keeps the unconditional cast in LocatedAlertAbstractTarget.logEvent from failing.
     */
    @Override
    public boolean canLogEvent(LogEvent event) {
        return (event instanceof LocatedAlertLogEvent);
    }
    
    @Override
    public LogFilter[] getFilters() {
        // there is no filtering needed for these events, the alert handling code will
        // decide onto which targets the particular event should be forwarded
        return null;
    }

    @Override
    public AbstractTarget getTarget() {
        return target;
    }

    @Override
    public String[] getLogEventIDs() {
        // Matches on LocatedAlertLogEvent.ID, the same value the event's getID returns.
        return new String[] { LocatedAlertLogEvent.ID };
    }

}
