/*
 * Models a notification for technicians. It is identified by a type byte and a subtype byte whose
 * meaning depends on the type, and carries a timestamp, a read flag, a title, a message and
 * optional metadata. toMessage and fromMessage turn it into and back from a versioned Message. On
 * reading, getNewNotification picks a subclass from the type and subtype, and that subclass's
 * loadMetadataFrom decodes any nested metadata. The is… methods each test one type and subtype
 * pair.
 */
package com.syrorio.shelp.proxy.common;

import com.syrorio.shelp.proxy.common.notifications.AlertErrorNotification;
import com.syrorio.shelp.proxy.common.notifications.AlertNotification;
import com.syrorio.shelp.proxy.common.notifications.ReportNotification;

import java.util.Random;

import valriza.message.Message;

public class Notification {
	private static final byte VERSION = 0;

	public static final byte SERVER_NOTIFICATION = 0;
	/**
	 * Subtype values restart at zero within each type, so a subtype means something only together
	 * with its type. For example, subtype 1 is support-finished under type 0 but alert error under
	 * type 5.
	 */
	public static final byte SERVER_NOTIFICATION_RELEASE = 0;
	public static final byte SERVER_NOTIFICATION_SUPPORT_FINISHED = 1;
	public static final byte SERVER_NOTIFICATION_SUPPORT_OUT_OF_SESSIONS = 2;
	public static final byte SERVER_NOTIFICATION_ALERT_LIMIT_EXCEEDED = 3;

	public static final byte SERVER_NOTIFICATION_MEMORY_WARNING = 4;
	public static final byte SERVER_NOTIFICATION_MEMORY_ERROR = 5;

	public static final byte BROADCAST_NOTIFICATION = 1;

	public static final byte ACTION_NOTIFICATION = 2;
	public static final byte ACTION_NOTIFICATION_ALERT = 0;
	public static final byte ACTION_NOTIFICATION_LOGGING_FRAMEWORK = 1;

	public static final byte REPORT_NOTIFICATION = 3;

	public static final byte MESSAGE_NOTIFICATION = 4;

	public static final byte ERROR_NOTIFICATION = 5;
	public static final byte ERROR_NOTIFICATION_ALERT = 1;

	public byte type;
	public byte subtype;
	public long timestamp;//time in milliseconds
	public boolean read = false;

	public String title;
	public String message;

	public NotificationMetadata metadata;

	public boolean hasMetadata() {
		return metadata != null;
	}

	public boolean isSameTypeAs(Notification notification) {
		return type == notification.type && subtype == notification.subtype;
	}

	/**
	 * True only for server notifications of the release or support-finished subtype. Any limit on
	 * how many to keep is applied by callers.
	 */
	public boolean keepOneOfTheseNotificationsMax() {
		return (type == SERVER_NOTIFICATION && subtype == SERVER_NOTIFICATION_RELEASE) || (type == SERVER_NOTIFICATION && subtype == SERVER_NOTIFICATION_SUPPORT_FINISHED);
	}

	@Override
	public boolean equals(Object o) {
		if (o == null || !(o instanceof Notification))
			return false;
		Notification n = (Notification) o;
		// Compares type, subtype, timestamp, title and message, and ignores the read flag and
		// metadata.
		if (n.type != this.type || n.subtype != this.subtype || n.timestamp != this.timestamp || !n.title.equals(this.title) || !n.message.equals(this.message))
			return false;
		return true;
	}

	/**
	 * Error/alert and action/alert pairs get their own subclasses, and the report type gets one
	 * for any subtype. All other pairs get a plain Notification. Type and subtype are set here
	 * because fromMessage reads them before creating the object.
	 */
	private static Notification getNewNotification(byte type, byte subtype) {
		Notification n;
		if (type == ERROR_NOTIFICATION && subtype == ERROR_NOTIFICATION_ALERT) {
			n = new AlertErrorNotification();
		} else if (type == REPORT_NOTIFICATION) {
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
	 * assumes m has file version removed and type, subtype, time, read info removed
	 */
	protected void loadMetadataFrom(Message m) {
		// fromMessage calls this only when the metadata flag is true. The base class drops the
		// metadata, so only overriding subclasses keep it.
		metadata = null;
	}

	protected Notification() {
		super();
	}

	public Notification(byte type, byte subtype, long timestamp, String title, String message, NotificationMetadata object) {
		super();
		this.type = type;
		this.subtype = subtype;
		this.timestamp = timestamp;
		this.title = title;
		this.message = message;
		this.metadata = object;
	}

	public static final Notification[] createTestNotifications() {
		return createTestNotifications(10);
	}

	public static final Notification[] createTestNotifications(int count) {
		Random r = new Random();
		Notification[] result = new Notification[count];

		for (int i = 0; i < count; i++) {
			String message = "This is a sample message that is relatively long, so it will test out the truncation situation. This is a sample message that is relatively long, so it will test out the truncation situation.";
			// Each timestamp goes back i times a random number of milliseconds below one hour. For
			// example, i = 3 with a draw of 1,200,000 gives exactly one hour ago.
			result[i] = new Notification(SERVER_NOTIFICATION, SERVER_NOTIFICATION_RELEASE, System.currentTimeMillis() - i * r.nextInt(3600000), "Test Message " + i + " - This is a long title for testing. " + Math.abs(r.nextLong()), message, null);
			result[i].read = r.nextBoolean();
			// The notification is sent through toMessage and fromMessage, so the test data has
			// also passed serialization.
			result[i] = fromMessage(result[i].toMessage());
		}

		return result;
	}

	public Message toMessage() {
		Message m = new Message(10022000);
		//version
		m.append(VERSION);

		m.append(type);
		m.append(subtype);
		m.append(timestamp);
		m.append(read);

		// A null title or message is written as an empty string, so after a round trip it comes
		// back as "" rather than null.
		if (title != null)
			m.append(title);
		else
			m.append("");

		if (message != null)
			m.append(message);
		else
			m.append("");

		// A boolean flag comes before the nested metadata message, and fromMessage reads the same
		// flag to decide whether to read one.
		if (metadata != null) {
			m.append(true);
			m.append(metadata.toMessage());
		} else {
			m.append(false);
		}

		return m;
	}

	public static Notification fromMessage(Message m) {
		//version
		m.getNextByte();
		byte type = m.getNextByte();
		byte subtype = m.getNextByte();
		// The subclass is created before the remaining fields are read, so the loadMetadataFrom
		// call below runs the subclass's version.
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

	public boolean isMemoryErrorNotification() {
		return type == SERVER_NOTIFICATION && subtype == SERVER_NOTIFICATION_MEMORY_ERROR;
	}

	public boolean isMemoryWarningNotification() {
		return type == SERVER_NOTIFICATION && subtype == SERVER_NOTIFICATION_MEMORY_WARNING;
	}

	public boolean isAlertLimitExceeded() {
		return type == SERVER_NOTIFICATION && subtype == SERVER_NOTIFICATION_ALERT_LIMIT_EXCEEDED;
	}

	public boolean isAlertNotification() {
		return type == ACTION_NOTIFICATION && subtype == ACTION_NOTIFICATION_ALERT;
	}

	public boolean isAlertErrorNotification() {
		return type == ERROR_NOTIFICATION && subtype == ERROR_NOTIFICATION_ALERT;
	}

	public boolean isEventNotification() {
		return type == ACTION_NOTIFICATION && subtype == ACTION_NOTIFICATION_LOGGING_FRAMEWORK;
	}

	public boolean isBroadcastNotification() {
		return type == BROADCAST_NOTIFICATION;
	}

	public static interface NotificationMetadata {
		Message toMessage();

		void fromMessage(Message m);
	}
}
