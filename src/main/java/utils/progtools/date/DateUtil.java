package utils.progtools.date;

/**
 * Day counts between ms times.
 */
public class DateUtil {
	private static final long ONE_DAY = 24L * 60 * 60 * 1000;

	/** Whole days between the two times, in either order. */
	public static int getDaysBetween(long time1, long time2) {
		return (int) (Math.abs(time2 - time1) / ONE_DAY);
	}
}
