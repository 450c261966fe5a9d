package com.syrorio.shelp.util;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

import com.syrorio.shelp.common.Language;

/**
 * Durations as the server writes them into a session's history and the access report's uptime column.
 */
public class ElapsedTimeFormatterTest {

	@Test
	public void thirtyOneDaysIsOneMonth() {
		ElapsedTimeFormatter formatter = new ElapsedTimeFormatter();
		long thirtyOneDays = 31L * 24 * 60 * 60 * 1000;
		String oneMonth = "1 " + Language.get("UNIT_MONTH");
		assertEquals(oneMonth, formatter.getCompleteFormattedTime(thirtyOneDays));
		assertEquals(oneMonth, formatter.getAbbreviatedFormattedTime(thirtyOneDays, false).trim());
	}
}
