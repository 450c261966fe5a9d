package valriza.progtools.time;

import java.util.Calendar;

/**
 * Calendar helpers in the local time zone.
 */
public class TimeUtilJW {
	/** The first ms of the month holding time. */
	public static long roundTimeDownToStartOfMonth(long time) {
		Calendar c = Calendar.getInstance();
		c.setTimeInMillis(time);
		c.set(Calendar.DAY_OF_MONTH, 1);
		c.set(Calendar.HOUR_OF_DAY, 0);
		c.set(Calendar.MINUTE, 0);
		c.set(Calendar.SECOND, 0);
		c.set(Calendar.MILLISECOND, 0);
		return c.getTimeInMillis();
	}

	/** The last ms of the month holding time. */
	public static long roundTimeUpToEndOfMonth(long time) {
		Calendar c = Calendar.getInstance();
		c.setTimeInMillis(roundTimeDownToStartOfMonth(time));
		c.add(Calendar.MONTH, 1);
		return c.getTimeInMillis() - 1;
	}

	public static boolean isToday(long time) {
		Calendar now = Calendar.getInstance();
		Calendar c = Calendar.getInstance();
		c.setTimeInMillis(time);
		return c.get(Calendar.YEAR) == now.get(Calendar.YEAR) && c.get(Calendar.DAY_OF_YEAR) == now.get(Calendar.DAY_OF_YEAR);
	}

	/** Drops the part under a whole second. */
	public static long stripMS(long time) {
		return time - time % 1000;
	}
}
