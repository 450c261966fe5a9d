/*
 * Builds a notification reporting that an alert could not be processed, either from an alert log
 * event or from a general log event. The alert log event supplies the alert name and whether it
 * was a trigger or a reset, while a general log event is always recorded as not a trigger. Both
 * constructors stamp the current time and wrap the name, trigger flag and reason in
 * AlertErrorMetadata, which is written to and read back from a Message field by field.
 */
package com.syrorio.shelp.proxy.common.notifications;

import com.syrorio.shelp.proxy.common.Notification;
import com.syrorio.shelp.proxy.logging.alerts.LocatedAlertLogEvent;

import utils.loggingframework.events.LogEvent;
import valriza.message.Message;

public class AlertErrorNotification extends Notification {
	public static class AlertErrorMetadata implements NotificationMetadata {
		public String alertName;
		public boolean isTrigger;
		public String reason;
		
		public AlertErrorMetadata(String alertName, boolean isTrigger, String reason) {
			this.alertName = alertName;
			this.isTrigger = isTrigger;
			this.reason    = reason;
		}
		
		private AlertErrorMetadata() {
			// Used when loading the metadata from a message
		}
		
		/**
		 * The append order here must match the read order in fromMessage, which is name, trigger
		 * flag, then reason.
		 */
		@Override
		public Message toMessage() {
			Message m = new Message();
			m.append(alertName);
			m.append(isTrigger);
			m.append(reason);
			
			return m;
		}

		@Override
		public void fromMessage(Message m) {
			alertName = m.getNextString();
			isTrigger = m.getNextBoolean();
			reason    = m.getNextString();
		}
	}
	
	
	public AlertErrorNotification() {}
	
	public AlertErrorNotification(LocatedAlertLogEvent logEvent, String reason) {
		super((byte) 5, (byte) 1, System.currentTimeMillis(), "${ALERT_ERROR, <I>" + logEvent.alert.getAlert().getName() + "</I>}", "${ALERT_ERROR_MESSAGE, '" + logEvent.alert.getAlert().getName() + "', " + (logEvent.isTrigger ? "ALERT_TRIGGER" : "ALERT_RESET") + "}", new AlertErrorMetadata(logEvent.alert.getAlert().getName(), logEvent.isTrigger, reason));
	}
	
	public AlertErrorNotification(LogEvent logEvent, String reason) {
		super((byte) 5, (byte) 1, System.currentTimeMillis(), "${ALERT_ERROR, <I>" + logEvent.getDisplayName() + "</I>}", "${SERVER_ALERT_ERROR_MESSAGE, '" + logEvent.getDisplayName() + "'}", new AlertErrorMetadata(logEvent.getDisplayName(), false, reason));
	}
	
	@Override
	protected void loadMetadataFrom(Message m) {
		// Replaces any existing metadata with an empty instance made through the private
		// constructor, then fills it from the message.
		metadata = new AlertErrorMetadata();
		metadata.fromMessage(m);
	}
	
	public AlertErrorMetadata getMetadata() {
		return (AlertErrorMetadata) metadata;
	}
}
