/*
 * Receives each exception a log target throws while the processing thread delivers an event.
 */
package utils.loggingframework;

import utils.loggingframework.events.LogEvent;
import utils.loggingframework.logmapping.LogMapping;

public interface LogEventListener {
    
    public void logLoggingError(LogEvent event, LogMapping logMapping, Throwable error);
    
}
