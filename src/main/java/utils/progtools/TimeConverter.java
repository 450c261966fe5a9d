package utils.progtools;

import java.util.TimeZone;

/**
 * Moves a ms time between a time zone's wall clock and UTC.
 */
public class TimeConverter {
	public static long toUTC(long localTime, TimeZone zone) {
		return localTime - zone.getOffset(localTime);
	}

	public static long toLocalTime(long utcTime, TimeZone zone) {
		return utcTime + zone.getOffset(utcTime);
	}
}
