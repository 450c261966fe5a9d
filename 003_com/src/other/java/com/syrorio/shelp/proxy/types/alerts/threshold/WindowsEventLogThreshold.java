/*
 * Watches a named Windows event log and sets the alert's triggered state when a new record matches
 * every configured filter. On the first timePassed call it creates a WindowsEventLogFollower and
 * registers it in a static list of weak trackers, pruning trackers whose followers were collected.
 * Each later call asks the follower for records added since the previous call and checks them with
 * includeWindowsEventLog. eventFound and eventNotFound share timeEventLastFound: a match sets the
 * state at once, and the state flips back only after a minute passes without another match.
 * toMessage and fromMessage carry the log name and filters in a fixed order.
 */
package com.syrorio.shelp.proxy.types.alerts.threshold;

import com.syrorio.CentralDebugging;
import com.syrorio.shelp.common.Language;
import com.syrorio.shelp.proxy.types.Alert;

import java.lang.ref.WeakReference;
import java.util.ArrayList;

import dortanix.jwutils.JWWindowsOS;
import dortanix.jwutils.eventlog.JWWindowsEventLogRecord;

import utils.message.Message;
import utils.message.TypedMap;

/**
 * This trigger watches windows event logs for a particular event, and
 * responds to it.
 */
public class WindowsEventLogThreshold extends Alert
{
    // -------------------------------------------------------------------------
    public static final Object ID = "EventLogTrigger";

    // Trackers ensure that we properly close event log handles.
    class FollowerTracker
    {
        long eventID;
        /**
         * Weak, so a tracker does not keep a discarded follower alive; a cleared reference marks
         * the tracker for cleanup in timePassed.
         */
        WeakReference<WindowsEventLogFollower> ref;
    }
    /**
     * Static and shared by every instance, so every access is made inside synchronized blocks on
     * the list itself.
     */
    private static final ArrayList<FollowerTracker> trackerList = new ArrayList<FollowerTracker>();
    
    // -------------------------------------------------------------------------
    private String logName = "Application";
    /**
     * Zero accepts any event type; other values must match the record's type exactly.
     */
    private int eventType;
    private String message;
    private String user;
    private String source;
    private String computer;
    /**
     * True fires when a matching event arrives; false fires when matches stop.
     */
    private boolean triggerIfEventReceived = true;

    // -------------------------------------------------------------------------
    private long timeEventLastFound = 0;
    /**
     * Null until timePassed creates it; it stays null after a missing log, so the next call
     * retries.
     */
    private WindowsEventLogFollower logFollower;

    /**
     * Text of the last matching record for getContext; cleared once the minute after the match
     * passes.
     */
    String summary;
    String reason;
    
    // -------------------------------------------------------------------------
    public final static String KEY_SUMMARY  = "${CONTEXT_KEY_EVENT_LOG_SUMMARY}"; 
    
    // -------------------------------------------------------------------------
    public int getEventType()
    {
        return eventType;
    }

    // -------------------------------------------------------------------------
    public String getMessage()
    {
        return message;
    }
    
    // -------------------------------------------------------------------------
    public String getUser()
    {
        return user;
    }
    
    // -------------------------------------------------------------------------
    public String getSource()
    {
        return source;
    }

    // -------------------------------------------------------------------------
    public String getComputer()
    {
        return computer;
    }

    // -------------------------------------------------------------------------
    @Override public boolean canCreateCorollary()
    {
        return true;
    }

    // -------------------------------------------------------------------------
    @Override public Alert createCorollary()
    {
    	// Copies each filter field onto the clone explicitly and inverts only the received flag,
    	// so the pair fires on an event and on its absence.
    	WindowsEventLogThreshold clone = (WindowsEventLogThreshold)cloneWithNewID();
    	clone.logName        = logName;   
    	clone.eventType      = eventType; 
    	clone.message        = message;   
    	clone.user           = user;      
    	clone.source         = source;    
    	clone.computer       = computer;  
        clone.triggerIfEventReceived = !triggerIfEventReceived;
        return clone;
    }

    // -------------------------------------------------------------------------
    @Override public String getTypeNameKey()
    {
        return "ALERT_EVENT_LOG_NAME";
    }
    @Override public String getTypeDescKey()
    {
        return "ALERT_EVENT_LOG_DESC";
    }
    @Override public String getTypeIconKey()
    {
        return "images/svg/files-folders/files.svg,48";
    }
    @Override public String getTypeOverlayKey()
    {
        return "images/svg/os/windows.svg,24";
    }
    @Override public String getDefaultName()
    {
        return Language.get("ALERT_EVENT_LOG_NAME");
    }
        
    // -------------------------------------------------------------------------
    @Override public void toMessage(Message m)
    {
        super.toMessage(m);
        m.append(logName);
        m.append(eventType);
        m.append(message);
        m.append(user);
        m.append(source);
        m.append(computer);
        // Written last, matching the optional read at the end of fromMessage.
        m.append(triggerIfEventReceived);
    }

    // -------------------------------------------------------------------------
    @Override public void fromMessage(Message m)
    {
        super.fromMessage(m);
        logName = m.getNextString();
        eventType = m.getNextInt();
        message = m.getNextString();
        user = m.getNextString();
        source = m.getNextString();
        computer = m.getNextString();
        // A message without the trailing boolean leaves triggerIfEventReceived at its current
        // value, true by default.
        if (m.hasNext())
        {
            triggerIfEventReceived = m.getNextBoolean();
        }
    }

    // -------------------------------------------------------------------------
    @Override public boolean isServerSideOnly()
    {
        return false;
    }

    // -------------------------------------------------------------------------
    @Override public String getReason()
    {
        return reason;
    }
	
    // -------------------------------------------------------------------------
    @Override public ArrayList<String> getContextKeys()
    {
        ArrayList<String> keys = new ArrayList<>();
        keys.add(KEY_SUMMARY);
        return keys;
    }
    
    // -------------------------------------------------------------------------
    @Override public TypedMap getContext()
    {
        TypedMap map = new TypedMap();
        // The summary may be null when no match is current.
        map.setString(KEY_SUMMARY,summary);
        return map;
    }
    
    // -------------------------------------------------------------------------
    @Override public void timePassed()
    {
        // set up the follower on first use
        if (this.logFollower == null)
        {
            if (CentralDebugging.ALERT_WINDOWS_EVENT_LOG)
                System.out.println("[WindowsEventLogThreshold] Initialising (logName:"+logName+" eventType:"+eventType+" message:"+message+" user:"+user+" source:"+source+" computer:"+computer+")");
            try
            {
                // The constructor throws NoSuchLogException for a log that cannot be opened; the
                // return below leaves logFollower null, so the next call tries again.
                this.logFollower = new WindowsEventLogFollower(this.logName);
                synchronized (trackerList)
                {
                    // Walks backwards so that remove(i) does not shift entries that have not yet
                    // been visited.
                    for (int i=trackerList.size()-1; i>=0; i--)
                    {
                        FollowerTracker t = trackerList.get(i);
                        if (t.ref.get() == null)
                        {
                            // Close the event log handle of a dropped tracker.
                            try
                            {
                                // Any error from closing is swallowed so one bad entry does not
                                // stop pruning the rest.
                                JWWindowsOS.getWindowsInstance().closeEventLog(t.eventID);
                            }
                            catch (Throwable x)
                            {
                                // ignore
                            }
                            trackerList.remove(i);
                        }
                    }
                    FollowerTracker t = new FollowerTracker();
                    // Registers the new follower weakly; it stays tracked until it is garbage
                    // collected.
                    t.ref = new WeakReference<WindowsEventLogFollower>(this.logFollower);
                    trackerList.add(t);
                }
                if (CentralDebugging.ALERT_WINDOWS_EVENT_LOG)
                    System.out.println("[WindowsEventLogThreshold] Tracking "+logName+" (trackerList.size: "+trackerList.size()+")");
            }
            catch (WindowsEventLogFollower.NoSuchLogException x)
            {
                // Printed whether or not debugging is on, since a missing log stops the alert from
                // ever checking.
                System.out.println("[WindowsEventLogThreshold] Unable to find log with name '"+logName+"'");
                return;
            }
            
        }
        // look for new events
        ArrayList<JWWindowsEventLogRecord> newEvents = this.logFollower.getNewEvents();
        // Null when the record count did not grow or the log could not be opened, and then
        // eventNotFound runs below.
        if (newEvents != null)
        {
            if (CentralDebugging.ALERT_WINDOWS_EVENT_LOG)
                System.out.println("[WindowsEventLogThreshold] Got "+newEvents.size()+" new events.");
            
            for (JWWindowsEventLogRecord record : newEvents)
            {
                // Stops at the first matching record, so later records in the batch are skipped
                // and eventNotFound is not called this time.
                if (this.includeWindowsEventLog(record))
                {
                    eventFound(record);
                    return;
                }
            }
        }
        else
        {
            if (CentralDebugging.ALERT_WINDOWS_EVENT_LOG)
                System.out.println("[WindowsEventLogThreshold] Got no new events.");
        }
        
        // Runs whenever no record matched, letting an earlier match expire.
        eventNotFound();
    }
    
    // -------------------------------------------------------------------------
    private void eventNotFound()
    {
        // the event was last found more than a minute ago
        if (this.timeEventLastFound > 0 && (System.currentTimeMillis() -this.timeEventLastFound) > 60000)
        {
            // Acts once per match: with a match at 0 s, calls at 30 s change nothing, while a call
            // at 61 s resets the timestamp and sets the opposite state, so a later miss does
            // nothing until a new match.
            this.summary = null;
            this.reason = "${EVENT_LOG_REASON_NOT_FOUND}";
            this.timeEventLastFound = 0;
            this.updateTriggeredState(!triggerIfEventReceived);
        }
    }

    // -------------------------------------------------------------------------
    private void eventFound(JWWindowsEventLogRecord record)
    {
        if (record != null)
        {
            // Keeps the previous summary if the record is null.
            this.summary = record.toString();
        }
        this.reason = "${EVENT_LOG_REASON_FOUND}\n"+record;
        // Each match restarts the one-minute window that eventNotFound waits for.
        this.timeEventLastFound = System.currentTimeMillis();
        updateTriggeredState(triggerIfEventReceived);
    }
    
    // -------------------------------------------------------------------------
    private boolean includeWindowsEventLog(
        JWWindowsEventLogRecord eventLogRecord)
    {
        if (CentralDebugging.ALERT_WINDOWS_EVENT_LOG)
            System.out.println("[WindowsEventLogThreshold] New event log entry (eventType:"+
                eventLogRecord.getEventType()+" message:"+eventLogRecord.getMessage()+
                " user:"+eventLogRecord.getQualifiedUsername()+
                " source:"+eventLogRecord.getSource()+
                " computer:"+eventLogRecord.getComputerName()+")");
        // Filters combine with AND: the record must pass every configured test, and an unset
        // filter places no restriction.
        if (this.eventType != 0)
        {
            if (eventLogRecord.getEventType() != this.eventType)
            {
                if (CentralDebugging.ALERT_WINDOWS_EVENT_LOG)
                    System.out.println("[WindowsEventLogThreshold] Event type mismatch. Ignoring.");
                return false;
            }
        }
        
        // Null or empty text disables this filter; otherwise the match is a case-insensitive
        // substring, so "disk" matches "Disk full".
        if (this.message != null && this.message.length() > 0)
        {
            if (!eventLogRecord.getMessage().toLowerCase().contains(this.message.toLowerCase()))
            {
                if (CentralDebugging.ALERT_WINDOWS_EVENT_LOG)
                    System.out.println("[WindowsEventLogThreshold] Message mismatch. Ignoring.");
                return false;
            }
        }
        
        // Uses the same substring rule against the qualified user name, so a bare account name can
        // match a domain-qualified one.
        if (this.user != null && this.user.length() > 0)
        {
            if (!eventLogRecord.getQualifiedUsername().toLowerCase().contains(this.user.toLowerCase()))
            {
                if (CentralDebugging.ALERT_WINDOWS_EVENT_LOG)
                    System.out.println("[WindowsEventLogThreshold] User mismatch. Ignoring.");
                return false;
            }
        }
        
        if (this.source != null && this.source.length() > 0)
        {
            if (!eventLogRecord.getSource().toLowerCase().contains(this.source.toLowerCase()))
            {
                if (CentralDebugging.ALERT_WINDOWS_EVENT_LOG)
                    System.out.println("[WindowsEventLogThreshold] Source mismatch. Ignoring.");
                return false;
            }
        }
        
        if (this.computer != null && this.computer.length() > 0)
        {
            if (!eventLogRecord.getComputerName().toLowerCase().contains(this.computer.toLowerCase()))
            {
                if (CentralDebugging.ALERT_WINDOWS_EVENT_LOG)
                    System.out.println("[WindowsEventLogThreshold] Computer mismatch. Ignoring.");
                return false;
            }
        }
        
        return true;
    }

    // -------------------------------------------------------------------------
    public String getLogName()
    {
        return logName;
    }

    // -------------------------------------------------------------------------
    public void setLogName(String editorValue)
    {
        // Affects only a follower not yet created; once timePassed has built logFollower, the old
        // log name stays in use.
        this.logName = editorValue;
    }

    // -------------------------------------------------------------------------
    public void setEventType(int i)
    {
        this.eventType = i;
    }

    // -------------------------------------------------------------------------
    public void setEventMessage(String eventMessage)
    {
        this.message = eventMessage;
    }

    // -------------------------------------------------------------------------
    public void setEventUser(String user)
    {
        this.user = user;
    }

    // -------------------------------------------------------------------------
    public void setEventSource(String source)
    {
        this.source = source;
    }

    // -------------------------------------------------------------------------
    public void setEventComputer(String computer)
    {
        this.computer = computer;
    }

    // -------------------------------------------------------------------------
    public boolean triggerIfEventReceived()
    {
        return triggerIfEventReceived;
    }

    // -------------------------------------------------------------------------
    public void setTriggerIfEventReceived(boolean triggerIfEventReceived)
    {
        this.triggerIfEventReceived = triggerIfEventReceived;
    }
}
