/*
 * Holds one notification (type and subtype codes, timestamp, read flag, title, message and
 * optional metadata) and converts it to and from a Message. toMessage writes a fixed field order
 * led by a version byte. fromMessage reads the same order, picks the concrete class from type and
 * subtype through getNewNotification, and lets that class restore its metadata through
 * loadMetadataFrom. The is... checks and isSameTypeAs compare only the type and subtype codes.
 */
package com.syrorio.shelp.proxy.common;

import com.syrorio.shelp.proxy.common.notifications.AlertNotification;
import com.syrorio.shelp.proxy.common.notifications.ReportNotification;

import java.util.Random;

import utils.message.Message;

public class Notification {
	
	private static final byte VERSION = 0;
	
	/**
	 * Subtype values are reused across types: 0 is both SERVER_NOTIFICATION_RELEASE and
	 * ACTION_NOTIFICATION_ALERT, so a subtype means nothing without its type.
	 */
	public static final byte SERVER_NOTIFICATION = 0;
	public static final byte SERVER_NOTIFICATION_RELEASE = 0;
	public static final byte SERVER_NOTIFICATION_SUPPORT_FINISHED = 1;
	public static final byte SERVER_NOTIFICATION_SUPPORT_OUT_OF_SESSIONS = 2;
	public static final byte SERVER_NOTIFICATION_ALERT_LIMIT_EXCEEDED = 3;
	
	public static final byte BROADCAST_NOTIFICATION = 1;
	
	public static final byte ACTION_NOTIFICATION = 2;
	public static final byte ACTION_NOTIFICATION_ALERT = 0;
	public static final byte ACTION_NOTIFICATION_LOGGING_FRAMEWORK = 1;
	
	public static final byte REPORT_NOTIFICATION = 3;
	
	public byte type;
	public byte subtype;
	
	public long timestamp;
	
	public boolean read = false;
	public String title;
	public String message;
	
	public NotificationMetadata metadata;

	private boolean reportNotification;


    public boolean hasMetadata() { return metadata != null; }
    public boolean isSameTypeAs(Notification notification) { return type == notification.type && subtype == notification.subtype; }
	/**
	 * Only server notifications with subtype RELEASE or SUPPORT_FINISHED qualify.
	 */
	public boolean keepOneOfTheseNotificationsMax() {
		return (type == SERVER_NOTIFICATION && subtype == SERVER_NOTIFICATION_RELEASE) || (type == SERVER_NOTIFICATION && subtype == SERVER_NOTIFICATION_SUPPORT_FINISHED);
	}
	
	/**
	 * Compares type, subtype, timestamp, title and message. The read flag and metadata are
	 * ignored, so a read copy and an unread copy count as equal.
	 */
	public boolean equals(Object o) {
		if (o == null || (o instanceof Notification == false)) return false;
		Notification n = (Notification) o;
		if (n.type != type) return false;
		if (n.subtype != subtype) return false;
		if (n.timestamp != timestamp) return false;
		if (!n.title.equals(title)) return false;
		if (!n.message.equals(message)) return false;
		return true;
	}
	
	/**
	 * A report type gives ReportNotification whatever its subtype, action/alert gives
	 * AlertNotification, and every other pair gives the base class. For example, type 2 with
	 * subtype 1 yields a plain Notification.
	 */
	private static Notification getNewNotification(byte type, byte subtype) {
		Notification n;
		if (type == REPORT_NOTIFICATION) {
			n = new ReportNotification();
		} else if (type == ACTION_NOTIFICATION && subtype == ACTION_NOTIFICATION_ALERT) {
			n = new AlertNotification();
		} else {
			n = new Notification();
		}
		n.type = type;
		n.subtype = subtype;
		return n;
	}
	
	/**
	 * Subclasses override this to parse their own metadata. The base class drops it, so a base
	 * Notification read from a message has null metadata even when the flag was true.
	 */
	protected void loadMetadataFrom(Message m) {
		// default has no metadata
		metadata = null;
	}
	
	protected Notification() {}
	
	public Notification(byte type, byte subtype, long timestamp, String title, String message, NotificationMetadata metadata) {
		this.type = type;
		this.subtype = subtype;
		this.timestamp = timestamp;
		this.title = title;
		this.message = message;
		this.metadata = metadata;
	}
	
	public static final Notification[] createTestNotifications() {return createTestNotifications(10);}
	/**
	 * Each item is round-tripped through toMessage and fromMessage, so the result has been through
	 * serialization. Timestamps step back by i times a random amount under one hour, so item 0
	 * always carries the current time.
	 */
	public static final Notification[] createTestNotifications(int count) {
		Random r = new Random();
		Notification[] result = new Notification[count];
		for (int i = 0; i < count; i++) {
			String message = "This is a sample message that is relatively long, so it will test out the truncation situation. This is a sample message that is relatively long, so it will test out the truncation situation.";
			
			result[i] = new Notification(Notification.SERVER_NOTIFICATION, Notification.SERVER_NOTIFICATION_RELEASE, System.currentTimeMillis() - (i * r.nextInt(3600000)), "Test Message " + i + " - This is a long title for testing. " + Math.abs(r.nextLong()), message, null);
			result[i].read = r.nextBoolean();
			
			result[i] = Notification.fromMessage(result[i].toMessage());
		}
		return result;
	}
	
	/**
	 * A null title or message is written as an empty string, so after a round trip it comes back
	 * as an empty string, not null. The field order here must match fromMessage exactly.
	 */
	public Message toMessage() {
		Message m = new Message(10022000);

		m.append(VERSION);
		
		m.append(type);
		m.append(subtype);
		m.append(timestamp);
		m.append(read);
		
		if (title != null) {
			m.append(title);
		} else {
			m.append("");
		}
		
		if (message != null) {
			m.append(message);
		} else {
			m.append("");
		}
		
		// A boolean flag comes before the nested metadata message so the reader knows whether one
		// follows.
		if (metadata != null) {
			m.append(true);
			m.append(metadata.toMessage());
		} else {
			m.append(false);
		}
		
		return m;
	}
	
	public static Notification fromMessage(Message m) {
		// version
		m.getNextByte();
		
		byte type = m.getNextByte();
		byte subtype = m.getNextByte();
		
		Notification n = getNewNotification(type, subtype);
		
		n.timestamp = m.getNextLong();
		n.read = m.getNextBoolean();
		n.title = m.getNextString();
		n.message = m.getNextString();
		
		if (m.getNextBoolean()) {
			Message metadataMessage = m.getNextMessage();
			n.loadMetadataFrom(metadataMessage);
		}
		
		return n;
	}
	
	public boolean isReportNotification() {
		return type == REPORT_NOTIFICATION;
	}
	
	public boolean isSupportFinishedNotification() {
		return type == SERVER_NOTIFICATION && subtype == SERVER_NOTIFICATION_SUPPORT_FINISHED;
	}
	
	public boolean isNewReleaseNotification() {
		return type == SERVER_NOTIFICATION && subtype == SERVER_NOTIFICATION_RELEASE;
	}
	
	public boolean isAlertLimitExceeded() {
		return type == SERVER_NOTIFICATION && subtype == SERVER_NOTIFICATION_ALERT_LIMIT_EXCEEDED;
	}
	
	public boolean isAlertNotification() {
		return type == ACTION_NOTIFICATION && subtype == ACTION_NOTIFICATION_ALERT;
	}

	public boolean isEventNotification() {
		return type == ACTION_NOTIFICATION && subtype == ACTION_NOTIFICATION_LOGGING_FRAMEWORK;
	}

	public boolean isBroadcastNotification() {
		return type == BROADCAST_NOTIFICATION;
	}

	public interface NotificationMetadata {
		public Message toMessage();
		public void fromMessage(Message m);
	}
}
