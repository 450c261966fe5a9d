/*
 * Queues log events from any caller and delivers them on one background thread to every registered
 * log mapping that accepts them. logEvent starts that thread on its first call, then appends to a
 * bounded list and wakes the consumer. The consumer takes events oldest first and asks each
 * mapping from the shared repository whether it can log the event before passing it to that
 * mapping's target. Access to the event list is guarded by synchronizing on the list, which also
 * serves as the wait/notify monitor.
 */
package utils.loggingframework;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.LinkedList;

import utils.loggingframework.events.LogEvent;
import utils.loggingframework.logmapping.LogMapping;
import utils.loggingframework.logmapping.LogMappingRepository;

public class LoggingFramework {
    
    public static LoggingFramework INSTANCE = new LoggingFramework();
    
    private LogMappingRepository mappingRepository = new LogMappingRepository();
    
    private ArrayList<LogEventListener> eventListeners = new ArrayList<LogEventListener>();
    
    private LinkedList<LogEvent> eventList = new LinkedList<LogEvent>();
    /**
     * Cap on queued events. When it is reached, the oldest queued event is dropped to make room,
     * so callers never block.
     */
    private static final int MAX_EVENT_LIST_SIZE = 2000;
    
    private EventProcessingThread processingThread = null;
    

    public void logEvent(LogEvent event) {
        // The consumer thread is created lazily on the first event and reused after that.
        if(processingThread == null) {
            processingThread = new EventProcessingThread();
            processingThread.start();
        }
        synchronized (eventList) {
            if(eventList.size() == MAX_EVENT_LIST_SIZE) {
                System.out.println("[LoggingFramework] Discaring event since maximum number of events have been reached.");
                eventList.removeFirst();
            }
            eventList.add(event);
            // Wakes the consumer if it is waiting on an empty list.
            eventList.notify();
        }
    }

    public LogMappingRepository getLogMappingRepository() {
        return mappingRepository;
    }

    public void addLogEventListener(LogEventListener eventListener) {
        // An equal listener is added only once, so repeated registration has no further effect.
        if(!eventListeners.contains(eventListener))
            eventListeners.add(eventListener);
    }
    
    public void removeLogEventListener(LogEventListener eventListener) {
        eventListeners.remove(eventListener);
    }
    
    class EventProcessingThread extends Thread {
        
        public EventProcessingThread() {
            super("LoggingFramework-EventProcessingThread");
        }
        
        public void run() {
            while(true) {
                LogEvent event = null;
                synchronized (eventList) {
                    // The loop re-checks after each wake-up or interrupt, so an interrupt does not
                    // stop the thread and it never removes from an empty list.
                    while(eventList.size() == 0) {
                        try {
                            eventList.wait();
                        } catch (InterruptedException e) {}
                    }
                    event = eventList.removeFirst();
                }
                System.out.println("[LoggingFramework] Logging event " + event.getEventType() + " (" + event.getDisplayName() + ")");
                try {
                    Iterator<LogMapping> it = mappingRepository.mappingsIterator();
                    while(it.hasNext()) {
                        LogMapping mapping = it.next();
                        if(mapping.canLogEvent(event)) {
                            try {
                                System.out.println("[LoggingFramework] Log mapping '" + mapping.getLogMappingDescription() + "' is processing event");
                                mapping.getTarget().logEvent(event);
                            } catch(Throwable t) {
                                System.out.println("[LoggingFramework] Target '" + mapping.getTarget() + "' failed to log event '" + event + "': " + t.getMessage());
                                t.printStackTrace();
                            }
                        }
                    }
                } catch (Throwable t) {
                    System.out.println("[LoggingFramework] Severe logging error: " + t.getMessage());
                    t.printStackTrace();
                }
            }
        }
    }
}
