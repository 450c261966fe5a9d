/*
 * Wraps a titled alert message in a notification whose metadata carries a single machine ID
 * string, written to and read back from a Message.
 */
package com.syrorio.shelp.proxy.common.notifications;

import com.syrorio.shelp.proxy.common.Notification;

import valriza.message.Message;

/**
 * An alert notification. Its metadata holds the ID of the machine the alert belongs to.
 */
public class AlertNotification extends Notification {
	public static class AlertNotificationMetadata implements NotificationMetadata {
		private String machineID = null;
		
		private AlertNotificationMetadata() {}
		public AlertNotificationMetadata(String machineID) {
			this.machineID = machineID;
		}
		
		@Override
		public Message toMessage() {
			Message m = new Message();
			m.append(machineID);
			return m;
		}
		@Override
		public void fromMessage(Message m) {
			machineID = m.getNextString();
		}
		
		public String getMachineID() {
			return machineID;
		}
	}
	
	public AlertNotification() {}
	public AlertNotification(String title, String message, String alertID, String machineID) {
		super((byte) 2, (byte) 0, System.currentTimeMillis(), title, message, new AlertNotificationMetadata(machineID));
	}
	
	@Override
	protected void loadMetadataFrom(Message m) {
		// A null message leaves the current metadata untouched instead of replacing it with an
		// empty instance.
		if (m == null) return; 
		metadata = new AlertNotificationMetadata();
		metadata.fromMessage(m);
	}
	
	/**
	 * The cast succeeds when metadata was set by this class's constructor or by loadMetadataFrom.
	 */
	public AlertNotificationMetadata getMetadata() {
		return (AlertNotificationMetadata) metadata;
	}
}
