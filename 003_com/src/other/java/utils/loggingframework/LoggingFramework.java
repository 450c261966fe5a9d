/*
 * Separates the code that produces log events from log output. logEvent puts events in a bounded
 * list, and one background thread per instance, started on the first call, takes them off in
 * order. That thread hands each event to every target of every mapping in the LogMappingRepository
 * whose canLogEvent accepts it. The event list is the shared state: it is guarded by its own
 * monitor, and wait and notify link the producers to the consumer. A failing target is reported to
 * the registered LogEventListeners and printed, and delivery goes on with the next target.
 */
package utils.loggingframework;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.LinkedList;

import utils.loggingframework.events.LogEvent;
import utils.loggingframework.logmapping.LogMapping;
import utils.loggingframework.logmapping.LogMappingRepository;
import utils.loggingframework.targets.AbstractTarget;

public class LoggingFramework {
    
    /**
     * Shared instance. The constructor is still public, and each instance gets its own queue,
     * mappings, listeners and processing thread.
     */
    public static final LoggingFramework INSTANCE = new LoggingFramework();
    
    private final LogMappingRepository mappingRepository;
    private final ArrayList<LogEventListener> eventListeners;
    private final LinkedList<LogEvent> eventList;
    /**
     * Queue bound: once the list reaches this size, the oldest waiting event is dropped to make
     * room for a new one.
     */
    private static final int MAX_EVENT_LIST_SIZE = 2000;
    
    private EventProcessingThread processingThread = null;
    
    
    /**
     * Returns without waiting for delivery. With 2000 events queued, a new call removes the oldest
     * event, adds the new one at the tail and wakes the processing thread.
     */
    public void logEvent(LogEvent event) {
        if (processingThread == null) {
            processingThread = new EventProcessingThread();
            processingThread.start();
        }
        
        synchronized (eventList) {
            if (eventList.size() == MAX_EVENT_LIST_SIZE) {
                System.out.println("[LoggingFramework] Discaring event since maximum number of events have been reached.");
                eventList.removeFirst();
            }
            eventList.add(event);
            // The processing thread waits on this list's monitor, and this wakes it.
            eventList.notify();
        }
    }
    
    public LoggingFramework() {
        this.mappingRepository = new LogMappingRepository();
        this.eventListeners = new ArrayList<LogEventListener>();
        this.eventList = new LinkedList<LogEvent>();
    }
    
    public LogMappingRepository getLogMappingRepository() {
        return mappingRepository;
    }
    
    public void addLogEventListener(LogEventListener eventListener) {
        // Duplicates, judged by equals, are ignored, so a listener is told about each error once.
        if (!eventListeners.contains(eventListener)) eventListeners.add(eventListener);
    }
    
    public void removeLogEventListener(LogEventListener eventListener) {
        eventListeners.remove(eventListener);
    }
    
    private void notifyListenersOfError(LogEvent event, LogMapping mapping, Throwable t) {
        for (LogEventListener listener : eventListeners) {
            listener.logLoggingError(event, mapping, t);
        }
    }
    
    class EventProcessingThread extends Thread {
        
        EventProcessingThread() {
            super("LoggingFramework-EventProcessingThread");
        }
        
        public void run() {
            while (true) {
                LogEvent event;
                synchronized (eventList) {
                    // A loop rather than a single wait, so a wakeup that finds the list still
                    // empty waits again, including one after an ignored interrupt.
                    while (eventList.size() == 0) {
                        try {
                            eventList.wait();
                        } catch (InterruptedException ex) {
                        } // ignore
                    }
                    event = eventList.removeFirst();
                }
                
                // Delivery happens outside the list lock, so producers can keep adding events
                // while slow targets run.
                System.out.println("[LoggingFramework] Logging event " + event.getEventType() + " (" + event.getDisplayName() + ")");
                
                try {
                    Iterator<LogMapping> it = mappingRepository.mappingsIterator();
                    while (it.hasNext()) {
                        LogMapping mapping = it.next();
                        if (mapping.canLogEvent(event)) {
                            System.out.println("[LoggingFramework] Log mapping '" + mapping.getLogMappingDescription() + "' is processing event");
                            for (AbstractTarget target : mapping.getTargets()) {
                                // Catches failures per target: the error goes to the listeners,
                                // whose own failures are only printed, and the loop moves on to
                                // the next target.
                                try {
                                    target.logEvent(event);
                                } catch (Throwable t) {
                                    try {
                                        notifyListenersOfError(event, mapping, t);
                                    } catch (Throwable tt) {
                                        tt.printStackTrace();
                                    }
                                    System.out.println("[LoggingFramework] Target '" + target + "' failed to log event '" + event + "': " + t.getMessage());
                                    t.printStackTrace();
                                }
                            }
                        }
                    }
                } catch (Throwable t) {
                    // Catches failures from iterating the mappings or from canLogEvent. The rest
                    // of that event's mappings are skipped, but the thread keeps running for the
                    // next event.
                    System.out.println("[LoggingFramework] Severe logging error: " + t.getMessage());
                    t.printStackTrace();
                }
            }
        }
        
    }
    
}
