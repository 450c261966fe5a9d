/*
 * Turns a duration in milliseconds into localized text, taking unit words and the "ago" word from
 * Language. Every method picks the largest unit that fits and uses integer division, so values are
 * truncated. The singular unit word is used when the quotient is 1. A month is 31 days (2678400000
 * ms) and a year is 365 days (31536000000 ms). The abbreviated and complete forms recurse on the
 * remainder left after the top unit, so smaller units follow.
 */
package com.syrorio.shelp.util;

import com.syrorio.shelp.common.Language;

import java.text.DecimalFormat;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.TimeZone;

public class ElapsedTimeFormatter {

	
	/**
	 * Prints the number with no digit grouping. Every value passed in is a long quotient, so no
	 * fraction ever appears.
	 */
	private static final DecimalFormat df = new DecimalFormat("#######################0.#################################");

	
	private static final SimpleDateFormat ABBREVIATED_TIME_FORMAT = new SimpleDateFormat("HH:mm:ss.SSS");
	/**
	 * Both formats use UTC, so formatting a duration as a Date counts from midnight. For example,
	 * 3723004 ms formats as 01:02:03.004.
	 */
	private static final SimpleDateFormat ABBREVIATED_TIME_FORMAT_NOMS = new SimpleDateFormat("HH:mm:ss");
    
  static{
    ABBREVIATED_TIME_FORMAT.setTimeZone(TimeZone.getTimeZone("UTC"));
    ABBREVIATED_TIME_FORMAT_NOMS.setTimeZone(TimeZone.getTimeZone("UTC"));
  }
	
	
	
	/**
	 * Rejects NaN, infinities and the two Double extreme constants. Long arguments are widened to
	 * double before the check.
	 */
	protected boolean isBad(double t){
		return (Double.isNaN(t) || Double.isInfinite(t) || Double.MAX_VALUE==t || Double.MIN_VALUE==t);
	}
	
	
	public String getFormattedTimeAgo(long timeInMillis){

	    if(isBad(timeInMillis))
	      return "-";
	    
		// In Spanish and French the "ago" word comes before the time; in other languages it comes
		// after.
		if(Language.getLanguageID().equalsIgnoreCase("es") || Language.getLanguageID().equalsIgnoreCase("fr"))
			return Language.get("AGO_TIME")+" "+ getFormattedTime(timeInMillis);
		else
			return getFormattedTime(timeInMillis)+" "+Language.get("AGO_TIME");
	}
	
	
	public String getFormattedTime(long timeInMillis)
	{
	    if(isBad(timeInMillis))
	      return "";
	    
		// Each branch covers one unit. Zero and negative values fall into the milliseconds branch.
		// For example, 90000 ms reaches the minutes branch, and 90000/60000 = 1 gives the singular
		// minute word.
		if (timeInMillis < 1000) //milliseconds

		{
			if (timeInMillis == 1)
				return df.format(timeInMillis)+
				" "+Language.get("UNIT_MILLISECOND");
			else
				return df.format(timeInMillis)+
				" "+Language.get("UNIT_MILLISECONDS");
		} else if (timeInMillis < 60000) //seconds

		{
			if (timeInMillis / 1000 == 1)
				return df.format(timeInMillis / 1000)+
				" "+Language.get("UNIT_SECOND");
			else
				return df.format((timeInMillis / 1000))+
				" "+Language.get("UNIT_SECONDS");
		} else if (timeInMillis < 3600000)
		{
			if (timeInMillis / 60000 == 1)
				return df.format((timeInMillis / 60000))+
				" "+Language.get("UNIT_MINUTE");
			else
				return df.format((timeInMillis / 60000))+
				" "+Language.get("UNIT_MINUTES");
		} else if (timeInMillis < 86400000)
		{
			if (timeInMillis / 3600000 == 1)
				return df.format((timeInMillis / 3600000))+
				" "+Language.get("UNIT_HOUR");
			else
				return df.format((timeInMillis / 3600000))+
				" "+Language.get("UNIT_HOURS");
		} else if (timeInMillis < 2678400000L)
		{ // days

			if (timeInMillis / 86400000 == 1)
				return df.format((timeInMillis / 86400000))+
				" "+Language.get("UNIT_DAY");
			else
				return df.format((timeInMillis / 86400000))+
				" "+Language.get("UNIT_DAYS");
		} else if (timeInMillis >= 2678400000L && timeInMillis < 32140800000L)
		{
			if (timeInMillis / 2678400000L == 1)
				return df.format((timeInMillis / 2678400000L))+
				" "+Language.get("UNIT_MONTH");
			else
				return df.format((timeInMillis / 2678400000L))+
				" "+Language.get("UNIT_MONTHS");
		} else
		{
			if ((timeInMillis / 31536000000L) == 1)
				return df.format((timeInMillis / 31536000000L))+
				" "+Language.get("UNIT_YEAR");
			else
				return df.format((timeInMillis / 31536000000L))+
				" "+Language.get("UNIT_YEARS");
		}
	}

	public String getShortestFormattedTime(long timeInMillis)
	{
		// Zero gives an empty string, not "0 milliseconds".
		if(timeInMillis==0)
			return "";

	    if(isBad(timeInMillis))
	      return "";

	    String cur="";
		// The year branch starts at 366 days (31622400000 ms), earlier than the 372 days used in
		// getFormattedTime.
		if (timeInMillis >= 31622400000L)
		{
			if (timeInMillis / 31536000000L == 1)
				cur = df.format((timeInMillis / 31536000000L))+
				" "+Language.get("UNIT_YEAR");
			else
				cur = df.format((timeInMillis / 31536000000L))+
				" "+Language.get("UNIT_YEARS");
		} else if (timeInMillis >= 2678400000L)
		{
			if (timeInMillis / 2678400000L == 1)
				cur = df.format((timeInMillis / 2678400000L))+
				" "+Language.get("UNIT_MONTH");
			else
				cur = df.format((timeInMillis / 2678400000L))+
				" "+Language.get("UNIT_MONTHS");
		} else if (timeInMillis >= 86400000 )
		{ // days

			if (timeInMillis / 86400000 == 1)
				cur = df.format((timeInMillis / 86400000))+
				" "+Language.get("UNIT_DAY");
			else
				cur = df.format((timeInMillis / 86400000))+
				" "+Language.get("UNIT_DAYS");
		} else if (timeInMillis >= 3600000)
		{
			if (timeInMillis / 3600000 == 1)
				cur = df.format((timeInMillis / 3600000))+
				" "+Language.get("UNIT_HOUR");
			else
				cur = df.format((timeInMillis / 3600000))+
				" "+Language.get("UNIT_HOURS");
		} else if (timeInMillis >= 60000)
		{
			if (timeInMillis / 60000 == 1)
				cur = df.format((timeInMillis / 60000))+
				" "+Language.get("UNIT_MINUTE");
			else
				cur = df.format((timeInMillis / 60000))+
				" "+Language.get("UNIT_MINUTES");
		} else if (timeInMillis / 1000 <= 1)
		{
			cur = df.format(timeInMillis / 1000) +" "+Language.get("UNIT_SECOND");
		} else
		{
			cur = df.format((timeInMillis / 1000))+
			" "+Language.get("UNIT_SECONDS");
		}

      return cur;
	}
	
	
	
	
	public String getShortedFormattedTimeAgo(long time){
			
		String stringTime=getShortestFormattedTime(time);
		
		// An empty result is returned without the "ago" word.
		if(stringTime==null || stringTime.length()==0)
			return stringTime;
		else{
		
			if(Language.getLanguageID().equalsIgnoreCase("es") || Language.getLanguageID().equalsIgnoreCase("fr"))
				return Language.get("AGO_TIME")+" "+ stringTime;
			else
				return  stringTime+" "+Language.get("AGO_TIME");
		}
		
	}
	
	public String getAbbreviatedFormattedTime(long timeInMillis, boolean useMS)
	{
		if(timeInMillis==0)
			return "";

	    if(isBad(timeInMillis))
	      return "";
	    
		String cur="";
		long remaining=0;
		// Less than a day is printed as clock time with no unit word. Larger values print their
		// top unit and then recurse on the remainder.
		if (timeInMillis < 86400000 )
		{ // less than one day:
				if (useMS)
					cur = ABBREVIATED_TIME_FORMAT.format(new Date(timeInMillis));
				else
					cur = ABBREVIATED_TIME_FORMAT_NOMS.format(new Date(timeInMillis));
		} else if (timeInMillis < 2678400000L)
		{ // days

			if (timeInMillis / 86400000 == 1)
				cur = df.format((timeInMillis / 86400000))+
				" "+Language.get("UNIT_DAY");
			else
				cur = df.format((timeInMillis / 86400000))+
				" "+Language.get("UNIT_DAYS");
			// get remaining time:
			remaining=timeInMillis % 86400000;
		} else if (timeInMillis >= 2678400000L && timeInMillis < 32140800000L)
		{
			if (timeInMillis / 2678400000L == 1)
				cur = df.format((timeInMillis / 2678400000L))+
				" "+Language.get("UNIT_MONTH");
			else
				cur = df.format((timeInMillis / 2678400000L))+
				" "+Language.get("UNIT_MONTHS");
			// get remaining time:
			remaining=timeInMillis % 2678400000L;
		} else
		{
			if ((timeInMillis / 31536000000L) == 1)
				cur = df.format((timeInMillis / 31536000000L))+
				" "+Language.get("UNIT_YEAR");
			else
				cur = df.format((timeInMillis / 31536000000L))+
				" "+Language.get("UNIT_YEARS");

			// get remaining time:
			remaining=timeInMillis % 31536000000L;
		}

		// The remainder is always smaller than the input, so the recursion ends. A remainder of
		// zero returns "" and leaves a trailing space. For example, 90061000 ms without
		// milliseconds gives "1" with the day word, then "01:01:01".
		return cur+" "+getAbbreviatedFormattedTime(remaining, useMS);
	}
	
	public String getCompleteFormattedTime(long timeInMillis)
	{
		return getCompleteFormattedTime(timeInMillis, true);
	}

	public String getCompleteFormattedTime(long timeInMillis, boolean includeMillis)
	{
		if(timeInMillis==0)
			return "";

	    if(isBad(timeInMillis))
	      return "";

	    // Drops the sub-second part. For example, 3723004 becomes 3723000.
	    if(!includeMillis){
	    	timeInMillis=1000*(timeInMillis/1000);
	    }
	    String cur="";
		long remaining=0;
		if (timeInMillis < 1000) //milliseconds

		{
			if (timeInMillis == 1)
				cur = df.format(timeInMillis)+
				" "+Language.get("UNIT_MILLISECOND");
			else
				cur = df.format(timeInMillis)+
				" "+Language.get("UNIT_MILLISECONDS");
		} else if (timeInMillis < 60000) //seconds

		{
			if (timeInMillis / 1000 == 1)
				cur = df.format(timeInMillis / 1000)+
				" "+Language.get("UNIT_SECOND");
			else
				cur = df.format((timeInMillis / 1000))+
				" "+Language.get("UNIT_SECONDS");

			// get remaining time:
			remaining=timeInMillis % 1000;
		} else if (timeInMillis < 3600000)
		{
			if (timeInMillis / 60000 == 1)
				cur = df.format((timeInMillis / 60000))+
				" "+Language.get("UNIT_MINUTE");
			else
				cur = df.format((timeInMillis / 60000))+
				" "+Language.get("UNIT_MINUTES");
			// get remaining time:
			remaining=timeInMillis % 60000;
		} else if (timeInMillis < 86400000)
		{
			if (timeInMillis / 3600000 == 1)
				cur = df.format((timeInMillis / 3600000))+
				" "+Language.get("UNIT_HOUR");
			else
				cur = df.format((timeInMillis / 3600000))+
				" "+Language.get("UNIT_HOURS");
			// get remaining time:
			remaining=timeInMillis % 3600000;
		} else if (timeInMillis < 2678400000L)
		{ // days

			if (timeInMillis / 86400000 == 1)
				cur = df.format((timeInMillis / 86400000))+
				" "+Language.get("UNIT_DAY");
			else
				cur = df.format((timeInMillis / 86400000))+
				" "+Language.get("UNIT_DAYS");
			// get remaining time:
			remaining=timeInMillis % 86400000;
		} else if (timeInMillis >= 2678400000L && timeInMillis < 32140800000L)
		{
			if (timeInMillis / 2678400000L == 1)
				cur = df.format((timeInMillis / 2678400000L))+
				" "+Language.get("UNIT_MONTH");
			else
				cur = df.format((timeInMillis / 2678400000L))+
				" "+Language.get("UNIT_MONTHS");
			// get remaining time:
			remaining=timeInMillis % 2678400000L;
		} else
		{
			if ((timeInMillis / 31536000000L) == 1)
				cur = df.format((timeInMillis / 31536000000L))+
				" "+Language.get("UNIT_YEAR");
			else
				cur = df.format((timeInMillis / 31536000000L))+
				" "+Language.get("UNIT_YEARS");

			// get remaining time:
			remaining=timeInMillis % 31536000000L;
		}

		// The recursive call passes includeMillis as true. When includeMillis was false the
		// remainder is already whole seconds, so nothing sub-second is added. For example, 3723004
		// ms gives the parts 1 hour, 2 minutes, 3 seconds and 4 milliseconds.
		String nextBit=getCompleteFormattedTime(remaining);

		// trim removes the trailing space that an empty remainder leaves.
		return (cur+" "+nextBit).trim();

	}
	
	
	
	
}
