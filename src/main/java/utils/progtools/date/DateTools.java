package utils.progtools.date;

import java.text.SimpleDateFormat;
import java.util.Date;

/**
 * Date stamps for names such as log files.
 */
public class DateTools {
	public static final String SPEC_YMDHMSMS = "yyyyMMdd-HHmmss-SSS";

	/** Now, in the given SimpleDateFormat pattern. */
	public static String getYmdNow(String spec) {
		return new SimpleDateFormat(spec).format(new Date());
	}
}
