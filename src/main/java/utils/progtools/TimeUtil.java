package utils.progtools;

import java.util.Random;

import valriza.progtools.time.TimeUtilJW;

public class TimeUtil extends TimeUtilJW
{
	private static Random RANDOM = null;
	
	public static String SDF_YMD_HMS = "yyyyMMdd_HHmmss";
	
	/**  Current time plus 0 to 60 mins, in ms */
	public static long getRandomHourFraction() {return getRandomDurationFraction(60*60*1000);}
	
	/**  Current time plus 0 to duration */
	private static long getRandomDurationFraction(long duration)
	{
		if (RANDOM == null) RANDOM=new Random();
		// The result is an absolute time, from now to now plus 3,600,000 ms for the hour variant.
		return System.currentTimeMillis() + (long)(RANDOM.nextDouble() * duration);
	}


}
