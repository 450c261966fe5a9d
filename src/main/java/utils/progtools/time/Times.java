package utils.progtools.time;

/**
 * Durations in ms.
 */
public class Times {
	public static final long ONE_SECOND = 1000L;
	public static final long ONE_MINUTE = 60 * ONE_SECOND;
	public static final long ONE_HOUR = 60 * ONE_MINUTE;
	public static final long ONE_DAY = 24 * ONE_HOUR;
}
