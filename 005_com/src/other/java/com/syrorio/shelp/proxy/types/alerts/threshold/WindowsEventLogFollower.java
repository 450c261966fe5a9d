/*
 * Tracks a named Windows event log by its record count and returns the records added since the
 * last call. The constructor opens the log once to record the starting count and throws
 * NoSuchLogException if the log can't be opened. getNewEvents reopens the log on each call,
 * compares the count with the stored one and reads the difference. Every handle it opens is closed
 * in a finally block.
 */
package com.syrorio.shelp.proxy.types.alerts.threshold;

import com.syrorio.CentralDebugging;
import com.syrorio.utils.nativeutils.windows.NativeWinUtils;
import com.syrorio.utils.nativeutils.windows.nativecallback.WindowsEventLogRecord;

import java.util.ArrayList;

public class WindowsEventLogFollower
{
  private String logNameToFollow;
  /**
   * The record count seen at construction or at the last getNewEvents call; new events are
   * measured against it.
   */
  private long currentLogCount;
  
  class NoSuchLogException extends Exception { }
  
  public WindowsEventLogFollower(String logNameToFollow)
  throws NoSuchLogException
  {
    this.logNameToFollow = logNameToFollow;
    
    long eventLogHandle = NativeWinUtils.getWindowsInstance().openEventLog(null, logNameToFollow);
    // A handle of zero or below is treated as the log not existing.
    if (eventLogHandle >0)
    {
      try
      {
        currentLogCount = NativeWinUtils.getWindowsInstance().getNumberOfEventLogRecords(eventLogHandle);
      }
      finally
      {
        NativeWinUtils.getWindowsInstance().closeEventLog(eventLogHandle);
      }
    }
    else
    {
      throw new NoSuchLogException();
    }
  }
  /**
   * Returns null when the log can't be opened, when the count is unchanged or when it shrank; a
   * shrink still resets the baseline to the new count. Going from 120 to 125 records reads 5
   * records.
   */
  public ArrayList<WindowsEventLogRecord> getNewEvents()
  {
    // Get the log event handle
    long eventLogHandle = NativeWinUtils.getWindowsInstance().openEventLog(null, logNameToFollow);

    ArrayList<WindowsEventLogRecord> events = null;
    if (eventLogHandle >0)
    {
      try
      {
        // Get number of events in the log
        long newCount = NativeWinUtils.getWindowsInstance().getNumberOfEventLogRecords(eventLogHandle);
        if (currentLogCount != newCount)
        {
          // If this is more than the currentLogCount, return the log events
          if (newCount > currentLogCount)
          {
            // 9 = read flags passed to the native event log reader
            events = NativeWinUtils.getWindowsInstance().readEventLog(eventLogHandle, 9, 0, (int)(newCount - currentLogCount));
          }
          if (CentralDebugging.ALERT_WINDOWS_EVENT_LOG) System.out.println("[WindowsEventLog] Number of logging events changed ("+newCount+")");
          
          // Update the current log count
          currentLogCount = newCount;
        }
      }
      finally
      {
        NativeWinUtils.getWindowsInstance().closeEventLog(eventLogHandle);
      }
    }
    
    // Return any new events
    return events;
  }
}
