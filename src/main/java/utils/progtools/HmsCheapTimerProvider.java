/*
 * Returns the current local time as hours and minutes, seconds and milliseconds, for example
 * "1435:07.250".
 */
package utils.progtools;

import java.text.SimpleDateFormat;
import java.util.Date;

import valriza.progtools.CheapTimingProvider;

public class HmsCheapTimerProvider implements CheapTimingProvider {
	final SimpleDateFormat sdf = new SimpleDateFormat("HHmm:ss.SSS");
	@Override
	public String getCheapTime() {
		return sdf.format(new Date());
	}
}
