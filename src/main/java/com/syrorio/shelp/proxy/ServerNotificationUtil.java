/*
 * Builds the Notification objects the server sends for reports, alerts, events, support expiry,
 * new releases and an exceeded alert limit. Titles and messages are written as ${KEY} or
 * ${KEY,arg,...} tokens rather than final text. The new-version notification is the only stateful
 * one: it records the last announced full version in configuration/latestversion and returns null
 * for a version already recorded, so each version is announced once even across process restarts.
 */
package com.syrorio.shelp.proxy;

import com.syrorio.shelp.proxy.common.Notification;
import com.syrorio.shelp.proxy.common.notifications.AlertNotification;
import com.syrorio.shelp.proxy.common.notifications.ReportNotification;
import com.syrorio.shelp.tech.reporting.ReportResult;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;

import utils.files.AtomicFileOutputStream;
import utils.files.FileUtil;

/**
 * Factory providing notifications sent from the server
 *
 */
public class ServerNotificationUtil {

	private static final Object LOCK = new Object();

	/**
	 * Notification for successful report
	 */
	public static Notification getReportCreatedNotification(ReportResult reportResult) {
		return new ReportNotification(reportResult);
	}

	public static Notification getAlertNotification(String title, String message, String alertID, String machineID) {
		return new AlertNotification(title, message, alertID, machineID);
	}

	public static Notification getEventNotification(String title, String message, String eventID) {
		return new Notification((byte) 2, (byte) 1,
				System.currentTimeMillis(), title, message, null);
	}

	/**
	 * 
	 * @param daysTillFinished
	 *            - if <= 0, then expired Otherwise - within that many days.
	 */
	public static Notification getSupportFinishingNotification(int daysTillFinished, String expiryDate) {
		String title;
		String message;
		// Zero or negative days means already expired and the message carries the expiry date; for
		// example 5 yields "${QUANEVIK_SUPPORT_EXPIRING_MSG,5} ${QUANEVIK_SUPPORT_ADDENDUM}".
		if (daysTillFinished <= 0) {
			title = "${QUANEVIK_SUPPORT_EXPIRED}";
			message = "${QUANEVIK_SUPPORT_EXPIRED_MSG," + expiryDate + "} "
					+ "${QUANEVIK_SUPPORT_ADDENDUM}";
		} else {
			title = "${QUANEVIK_SUPPORT_EXPIRING}";
			message = "${QUANEVIK_SUPPORT_EXPIRING_MSG," + daysTillFinished + "} "
					+ "${QUANEVIK_SUPPORT_ADDENDUM}";
		}
		return new Notification((byte) 0, (byte) 1,
				System.currentTimeMillis(), title, message.toString(), null);
	}

	public static Notification getNewVersionNotification(boolean isNewVersion, String shortVersion, String fullVersion,
			boolean inSupportPeriod) {

		// check to see if we've already alerted the user of the new version
		// - this is needed across process restarts
		synchronized (LOCK) {
			File previouslyNotifiedVersionFile = new File("configuration", "latestversion");
			// read old version notification (if restarted)
			try {
				AtomicFileOutputStream.prepareForReading(previouslyNotifiedVersionFile);
				String previouslyQueriedVersion = FileUtil.readFileAsStringUTF8(previouslyNotifiedVersionFile);
				// Callers must expect null here, meaning this exact full version was already
				// announced.
				if (previouslyQueriedVersion.equals(fullVersion)) {
					// equal -> already notified about this one before
					return null;
				}
			} catch (FileNotFoundException e) {
			} // ok, no version has been recorded yet
			catch (IOException ex) {
				System.out.println("[ServerNotificationUtil] Unable to read " + previouslyNotifiedVersionFile);
				ex.printStackTrace();
			}
			// write new version notification
			try {
				// The version is recorded before the notification is built; if this write fails
				// only a log line results, and the same version may be announced again after a
				// restart.
				AtomicFileOutputStream afos = new AtomicFileOutputStream(previouslyNotifiedVersionFile);
				try {
					afos.write(fullVersion.getBytes("UTF8"));
				} finally {
					afos.close();
				}
			} catch (IOException ex) {
				System.out.println("[ServerNotificationUtil] Unable to write " + previouslyNotifiedVersionFile);
				ex.printStackTrace();
			}
		}

		String title;
		// The title key depends on whether this is a new version or a new build, while the message
		// key depends only on the support period.
		if (isNewVersion) {
			title = "${QUANEVIK_NEW_VERSION," + shortVersion + "}";
		} else {
			title = "${QUANEVIK_NEW_BUILD," + shortVersion + "}";
		}

		StringBuilder message = new StringBuilder();

		if (inSupportPeriod) {
			message.append("${QUANEVIK_INSTALL_FREE}");
		} else {
			message.append("${QUANEVIK_INSTALL}");
		}

		Notification n = new Notification((byte) 0, (byte) 0,
				System.currentTimeMillis(), title, message.toString(), null);
		return n;
	}

	public static Notification getAlertExceededLimitNotification(int machines, int limit) {
		// For 12 machines against a limit of 10 the message becomes
		// "${ALERT_LIMIT_EXCEEDED_MSG,12,10}".
		return new Notification((byte) 0, (byte) 3, System.currentTimeMillis(),
				"${ALERT_LIMIT_EXCEEDED_TITLE}", "${ALERT_LIMIT_EXCEEDED_MSG," + machines + "," + limit + "}", null);
	}
}
