package utils.progtools;

import java.text.DecimalFormat;
import java.text.SimpleDateFormat;
import java.util.TimeZone;

public class EnElapsedTimeFormatter {
	private static final DecimalFormat df = new DecimalFormat("#######################0.#################################");
	//Reused often:
	private static final SimpleDateFormat ABBREVIATED_TIME_FORMAT = new SimpleDateFormat("HH:mm:ss.SSS");
	private static final SimpleDateFormat ABBREVIATED_TIME_FORMAT_NOMS = new SimpleDateFormat("HH:mm:ss");
	
	static {
		// UTC, so formatting a millisecond count shows it as an elapsed time with no zone offset.
		ABBREVIATED_TIME_FORMAT.setTimeZone(TimeZone.getTimeZone("UTC"));
		ABBREVIATED_TIME_FORMAT_NOMS.setTimeZone(TimeZone.getTimeZone("UTC"));
	}
	
	private static final String[] UNITS = {"year", "month", "day", "hour", "minute", "second"};
	private static final long[] UNIT_MS = {1000l*60*60*24*365, 1000l*60*60*24*31, 1000l*60*60*24, 1000l*60*60, 1000l*60, 1000l};

	/**
	 * The largest unit reached, truncated: 90000 gives "1 minute", 125000 gives "2 minutes".
	 */
	public String getFormattedTime(long timeInMillis) {
		for (int i = 0; i < UNITS.length; i++) {
			long n = timeInMillis / UNIT_MS[i];
			if (n >= 1) return df.format(n) + " " + UNITS[i] + (n == 1 ? "" : "s");
		}
		return df.format(timeInMillis) + (timeInMillis == 1 ? " millisecond" : " milliseconds");
	}

	/**
	 * 
	 * @param timeInMillis
	 * @param ms - include ms or not?
	 * @return
	 */
	public String getCompressedFormattedTime(long timeInMillis, boolean ms) {
		StringBuilder sb = new StringBuilder();
		
		long N;
		//Months
		N = timeInMillis/(1000l*60l*60l*24l*31l);
		
		// The month count is not padded and has no upper limit.
		sb.append('M'); //Months
		sb.append(N);
		sb.append('-');
		
		timeInMillis = timeInMillis % (1000l*60l*60l*24l*31l);
		
		//Days
		N = timeInMillis/(1000l*60l*60l*24l);
		if (N<10) {
			sb.append('0'); //Pad single digits with an 0
		}
		sb.append(N);
		sb.append(' '); //Separate days from the rest of the time
		timeInMillis = timeInMillis % (1000l*60l*60l*24l); //Trim to remainder
		
		//Hours //Can have leading 0
		N = timeInMillis/(1000l*60l*60l);
		if (N<10) {
			sb.append('0'); //Pad single digits with an 0
		}
		sb.append(N);
		sb.append(':');
		timeInMillis = timeInMillis % (1000l*60l*60l); //Trim to remainder

		//Minutes //Can have leading 0
		N = timeInMillis/(1000l*60l);
		if (N<10) {
			sb.append('0'); //Pad single digits with an 0
		}
		sb.append(N);
		sb.append(':');
		timeInMillis = timeInMillis % (1000l*60l); //Trim to remainder
		
		//Seconds //Can have leading 0
		N = timeInMillis/1000l;
		if (N<10) {
			sb.append('0'); //Pad single digits with an 0
		}
		sb.append(N);
		
		if (ms) {
			//Milliseconds
			sb.append('.');
			timeInMillis = timeInMillis % (1000l); //Trim to remainder
			N = timeInMillis;
			// The two checks pad to three digits: 5 gives "005" and 42 gives "042".
			if (N<100) {
				sb.append('0'); //Pad single digits with an 0 x2
			}
			if (N<10) {
				sb.append('0'); //Pad single digits with an 0 x2
			}
			sb.append(N);
		}
		return sb.toString();
	}
	

}
