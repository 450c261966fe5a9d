/*
 * Reports event log records added since the last check by comparing the log's record count with a
 * stored baseline. The constructor fixes the baseline, and getNewEvents reads only the difference
 * and moves the baseline forward. Each call opens the log by name and closes the handle before
 * returning, so no handle outlives a call.
 */
package com.syrorio.shelp.proxy.types.alerts.threshold;

import com.syrorio.CentralDebugging;

import java.util.ArrayList;

import dortanix.jwutils.JWWindowsOS;
import dortanix.jwutils.eventlog.JWWindowsEventLogRecord;

/**
 * Follows a log and reports on new events since it was last checked.
 */
public class WindowsEventLogFollower
{
    // -------------------------------------------------------------------------
    class NoSuchLogException extends Exception
    {
    }
    private String logNameToFollow;
    private long currentLogCount;

    // -------------------------------------------------------------------------
    public WindowsEventLogFollower(
        String logNameToFollow) 
    throws NoSuchLogException
    {
        this.logNameToFollow = logNameToFollow;
        // A handle above zero means the log opened; anything else makes the constructor throw
        // NoSuchLogException.
        long eventLogHandle = JWWindowsOS.getWindowsInstance().openEventLog(null, logNameToFollow);
        if (eventLogHandle > 0)
        {
            try
            {        
                // Storing the current count as the baseline means records already in the log are
                // never reported.
                currentLogCount = JWWindowsOS.getWindowsInstance().getNumberOfEventLogRecords(eventLogHandle);
            }
            finally
            {
                JWWindowsOS.getWindowsInstance().closeEventLog(eventLogHandle);
            }
        }
        else
        {
            throw new NoSuchLogException();
        }
    }

    // -------------------------------------------------------------------------
    public ArrayList<JWWindowsEventLogRecord> getNewEvents()
    {
        long eventLogHandle = JWWindowsOS.getWindowsInstance().openEventLog(null, logNameToFollow);
        ArrayList<JWWindowsEventLogRecord> events = null;
        if (eventLogHandle > 0)
        {
            try
            {
                long newCount = JWWindowsOS.getWindowsInstance().getNumberOfEventLogRecords(eventLogHandle);
                if (currentLogCount != newCount)
                {
                    if (newCount > currentLogCount)
                    {
                        // Reads as many records as the count grew by; for example, a baseline of
                        // 120 and a new count of 125 reads 5.
                        events = JWWindowsOS.getWindowsInstance().readEventLog(eventLogHandle, 9, 0, (int)(newCount - currentLogCount)); 
                    }
                    if (CentralDebugging.ALERT_WINDOWS_EVENT_LOG)
                        System.out.println("[WindowsEventLog] Number of logging events changed ("+newCount+")");
                    
                    // The baseline is updated even when the count fell, in which case nothing is
                    // returned for that call.
                    currentLogCount = newCount;
                }
            }
            finally
            {
                JWWindowsOS.getWindowsInstance().closeEventLog(eventLogHandle);
            }
        }
        // Null when the count was unchanged or fell, or when the log could not be opened.
        return events;
    }
}
