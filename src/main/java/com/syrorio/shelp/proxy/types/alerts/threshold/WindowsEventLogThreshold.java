/*
 * Follows a named Windows event log and sets the alert's triggered state when a new record passes
 * every configured filter. On the first timePassed call it creates a WindowsEventLogFollower and
 * registers it in a tracker list shared by all instances. On each call after that it reads the
 * records the follower reports as new. A matching record sets the state at once; the state reverts
 * only after more than a minute passes without another match. Settings travel through toMessage
 * and fromMessage in a fixed order, and createCorollary builds the inverse alert.
 */
package com.syrorio.shelp.proxy.types.alerts.threshold;

import com.syrorio.CentralDebugging;
import com.syrorio.shelp.common.Language;
import com.syrorio.shelp.proxy.types.Alert;

import java.lang.ref.WeakReference;
import java.util.ArrayList;

import dortanix.jwutils.JWWindowsOS;
import dortanix.jwutils.eventlog.JWWindowsEventLogRecord;

import valriza.message.Message;

public class WindowsEventLogThreshold extends Alert {
	public final static Object ID = "EventLogTrigger";
	
	private String logName = "Application";
	/**
	 * Zero means any event type; any other value must equal the record's type.
	 */
	private int eventType;
	private String message;
	private String user;
	private String source;
	private String computer;
	private boolean triggerIfEventReceived = true;
	/**
	 * Time of the last match in milliseconds, or 0 when no revert is pending.
	 */
	private long timeEventLastFound = 0L;
	
	/**
	 * Created lazily by timePassed; stays null while the log cannot be found.
	 */
	private WindowsEventLogFollower logFollower;
	
	public int getEventType() {
		return eventType;
	}
	
	public String getMessage() {
		return message;
	}
	
	public String getUser() {
		return user;
	}
	
	public String getSource() {
		return source;
	}
	
	public String getComputer() {
		return computer;
	}
	
	@Override
	public boolean canCreateCorollary() {
		return true;
	}
	
	@Override
	public Alert createCorollary() {
		WindowsEventLogThreshold clone = (WindowsEventLogThreshold) cloneWithNewID();
		clone.logName = logName;
		clone.eventType = eventType;
		clone.message = message;
		clone.user = user;
		clone.source = source;
		clone.computer = computer;
		// Same filters with the trigger sense inverted.
		clone.triggerIfEventReceived = !triggerIfEventReceived;
		return clone;
	}
	
	@Override
	public String getTypeNameKey() {
		return "ALERT_EVENT_LOG_NAME";
	}
	
	@Override
	public String getTypeDescKey() {
		return "ALERT_EVENT_LOG_DESC";
	}
	
	@Override
	public String getTypeIconKey() {
		return "images/svg/files-folders/files.svg,48";
	}
	
	@Override
	public String getTypeOverlayKey() {
		return "images/svg/os/windows.svg,24";
	}
	
	@Override
	public String getDefaultName() {
		return Language.get("ALERT_EVENT_LOG_NAME");
	}
	
	@Override
	public void toMessage(Message m) {
		super.toMessage(m);
		// The field order must match fromMessage, which reads the fields back by position.
		m.append(logName);
		m.append(eventType);
		m.append(message);
		m.append(user);
		m.append(source);
		m.append(computer);
		m.append(triggerIfEventReceived);
	}
	
	@Override
	public void fromMessage(Message m) {
		super.fromMessage(m);
		logName = m.getNextString();
		eventType = m.getNextInt();
		message = m.getNextString();
		user = m.getNextString();
		source = m.getNextString();
		computer = m.getNextString();
		// A message that ends before the trailing boolean leaves triggerIfEventReceived at its
		// default of true.
		if(m.hasNext()) {
			triggerIfEventReceived = m.getNextBoolean();
		}
	}
	
	@Override
	public boolean isServerSideOnly() {
		return false;
	}
	
	@Override
	public void timePassed() {
		// Runs on the first call only. If the log is not found, the method returns, and because
		// logFollower stays null the next call tries again.
		if(logFollower == null) {
			if(CentralDebugging.ALERT_WINDOWS_EVENT_LOG)
				System.out.println("[WindowsEventLogThreshold] Initialising (logName:" + logName + " eventType:" + eventType
					+ " message:" + message + " user:" + user
					+ " source:" + source + " computer:" + computer + ")");
			
			try {
				logFollower = new WindowsEventLogFollower(logName);
				
				// trackerList is static and shared by every instance, so its own lock guards it.
				synchronized(trackerList) {
					// The loop walks backwards so that remove(i) does not shift entries it has yet
					// to visit. Any tracker whose follower has been garbage-collected has its log
					// closed by eventID, with errors ignored, and is then dropped.
					for(int i=trackerList.size()-1; i>=0; i--) {
						FollowerTracker t = trackerList.get(i);
						if(t.ref.get() == null) {
							try {
								JWWindowsOS.getWindowsInstance().closeEventLog(t.eventID);
							} catch(Throwable e) {}
							trackerList.remove(i);
						}
					}
					
					FollowerTracker t = new FollowerTracker();
					// A weak reference lets the follower be collected along with its alert, and
					// the purge above then finds the cleared reference.
					t.ref = new WeakReference<WindowsEventLogFollower>(logFollower);
					trackerList.add(t);
				}
				if(CentralDebugging.ALERT_WINDOWS_EVENT_LOG)
					System.out.println("[WindowsEventLogThreshold] Tracking " + logName + " (trackerList.size: " + trackerList.size() + ")");
			} catch (WindowsEventLogFollower.NoSuchLogException e) {
				System.out.println("[WindowsEventLogThreshold] Unable to find log with name '" + logName + "'");
				return; }
		}
		
		ArrayList<JWWindowsEventLogRecord> newEvents = logFollower.getNewEvents();
		// A null list means nothing new; execution still falls through to eventNotFound.
		if(newEvents != null) {
			if(CentralDebugging.ALERT_WINDOWS_EVENT_LOG)
				System.out.println("[WindowsEventLogThreshold] Got " + newEvents.size() + " new events.");
			
			for(JWWindowsEventLogRecord record : newEvents) {
				if(includeWindowsEventLog(record)) {
					eventFound();
					// The first passing record is enough, and the rest of this batch is not
					// examined.
					return;
				}
			}
		} else if(CentralDebugging.ALERT_WINDOWS_EVENT_LOG)
			System.out.println("[WindowsEventLogThreshold] Got no new events.");
		
		eventNotFound();
	}
	
	private void eventNotFound() {
		// The state reverts only once more than 60 seconds have passed since the last match. Found
		// at 0 ms, a quiet check at 30000 ms keeps the state; one at 61000 ms reverts it and
		// resets the stamp to 0, so it does not revert again.
		if(timeEventLastFound > 0L && System.currentTimeMillis() - timeEventLastFound > 60000L) {
			timeEventLastFound = 0L;
			updateTriggeredState(!triggerIfEventReceived);
		}
	}
	
	private void eventFound() {
		// Each match restarts the one-minute window that eventNotFound checks.
		timeEventLastFound = System.currentTimeMillis();
		updateTriggeredState(triggerIfEventReceived);
	}
	
	private boolean includeWindowsEventLog(JWWindowsEventLogRecord eventLogRecord) {
		if(CentralDebugging.ALERT_WINDOWS_EVENT_LOG)
			System.out.println("[WindowsEventLogThreshold] New event log entry (eventType:" + eventLogRecord.getEventType()
				+ " message:" + eventLogRecord.getMessage() + " user:" + eventLogRecord.getQualifiedUsername()
				+ " source:" + eventLogRecord.getSource() + " computer:" + eventLogRecord.getComputerName() + ")");
		
		// Filters are applied in order, and the first mismatch rejects the record.
		if(eventType != 0 && eventLogRecord.getEventType() != eventType) {
			if(CentralDebugging.ALERT_WINDOWS_EVENT_LOG)
				System.out.println("[WindowsEventLogThreshold] Event type mismatch. Ignoring.");
			return false;
		}
		
		// Text filters that are null or empty are skipped. The others are case-insensitive
		// substring checks, e.g. message "disk" matches "Disk full".
		if(message != null && message.length() > 0 && !eventLogRecord.getMessage().toLowerCase().contains(message.toLowerCase())) {
			if(CentralDebugging.ALERT_WINDOWS_EVENT_LOG)
				System.out.println("[WindowsEventLogThreshold] Message mismatch. Ignoring.");
			return false;
		}
		
		if(user != null && user.length() > 0 && !eventLogRecord.getQualifiedUsername().toLowerCase().contains(user.toLowerCase())) {
			if(CentralDebugging.ALERT_WINDOWS_EVENT_LOG)
				System.out.println("[WindowsEventLogThreshold] User mismatch. Ignoring.");
			return false;
		}
		
		if(source != null && source.length() > 0 && !eventLogRecord.getSource().toLowerCase().contains(source.toLowerCase())) {
			if(CentralDebugging.ALERT_WINDOWS_EVENT_LOG)
				System.out.println("[WindowsEventLogThreshold] Source mismatch. Ignoring.");
			return false;
		}
		
		if(computer != null && computer.length() > 0 && !eventLogRecord.getComputerName().toLowerCase().contains(computer.toLowerCase())) {
			if(CentralDebugging.ALERT_WINDOWS_EVENT_LOG)
				System.out.println("[WindowsEventLogThreshold] Computer mismatch. Ignoring.");
			return false;
		}
		
		return true;
	}
	
	private static final ArrayList<FollowerTracker> trackerList = new ArrayList<FollowerTracker>();
	/**
	 * Pairs an event-log id with a weak reference to the follower it belongs to.
	 */
	class FollowerTracker {
		long eventID;
		WeakReference<WindowsEventLogFollower> ref;
	}
	
	public String getLogName() {
		return logName;
	}
	
	public void setLogName(String editorValue) {
		logName = editorValue;
	}
	
	public void setEventType(int i) {
		eventType = i;
	}
	
	public void setEventMessage(String eventMessage) {
		message = eventMessage;
	}
	
	public void setEventUser(String user) {
		this.user = user;
	}
	
	public void setEventSource(String source) {
		this.source = source;
	}
	
	public void setEventComputer(String computer) {
		this.computer = computer;
	}
	
	public boolean triggerIfEventReceived() {
		return triggerIfEventReceived;
	}
	
	public void setTriggerIfEventReceived(boolean triggerIfEventReceived) {
		this.triggerIfEventReceived = triggerIfEventReceived;
	}
}
