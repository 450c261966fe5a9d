package com.syrorio.sdesktop.util;

import java.text.DateFormat;
import java.util.Date;

/**
 * How times and dates are shown in the chat, in the user's locale.
 */
public class DateFormatterUtil {

	public static String formatChatTime(long time) {
		return DateFormat.getTimeInstance(DateFormat.SHORT).format(new Date(time));
	}

	public static String formatChatDateFull(long time) {
		return DateFormat.getDateInstance(DateFormat.FULL).format(new Date(time));
	}
}
