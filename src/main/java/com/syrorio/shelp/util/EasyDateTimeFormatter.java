package com.syrorio.shelp.util;

import java.text.DateFormat;
import java.util.Date;

/**
 * Formats a time in milliseconds as a date, or a date and time, in the user's locale.
 */
public class EasyDateTimeFormatter {
	private final DateFormat dateFormat = DateFormat.getDateInstance(DateFormat.MEDIUM);
	private final DateFormat dateTimeFormat = DateFormat.getDateTimeInstance(DateFormat.MEDIUM, DateFormat.SHORT);

	public synchronized String formatDate(long timeMillis) {
		return dateFormat.format(new Date(timeMillis));
	}

	public synchronized String formatDateTime(long timeMillis) {
		return dateTimeFormat.format(new Date(timeMillis));
	}
}
