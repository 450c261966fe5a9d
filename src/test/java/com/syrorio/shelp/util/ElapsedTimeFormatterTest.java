package com.syrorio.shelp.util;

import static org.junit.Assert.assertEquals;

import java.io.ByteArrayInputStream;

import org.junit.Test;

import com.syrorio.SafeResourceBundle;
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

	/** A text from the server's custom texts (the substitution bundle) gets a branded app's name once */
	@Test
	public void brandNameInACustomTextIsPutInOnce() throws Exception {
		SafeResourceBundle.addReplaceString("Acme", "Acme Pro", null);
		SafeResourceBundle texts = new SafeResourceBundle(new ByteArrayInputStream(new byte[0]));
		texts.setSubstitutionBundle(new SafeResourceBundle(new ByteArrayInputStream("TITLE=Welcome to Acme".getBytes())));
		assertEquals("Welcome to Acme Pro", texts.getString("TITLE"));
	}
}
