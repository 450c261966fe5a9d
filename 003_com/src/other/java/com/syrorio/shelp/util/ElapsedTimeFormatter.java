/*
 * Turns a millisecond duration into localized text, taking the unit words and the ago and in
 * phrases from Language.get. getFormattedTime prints only the largest unit that fits, truncated.
 * getCompleteFormattedTime and getAbbreviatedFormattedTime print that unit and then recurse on the
 * remainder. The abbreviated form switches to a UTC clock string once the value is under a day.
 * The unit constants, the number format and the clock formats are static and shared by every
 * instance.
 */
package com.syrorio.shelp.util;

import com.syrorio.SafeResourceBundle;
import com.syrorio.shelp.common.Language;

import java.io.IOException;
import java.text.DecimalFormat;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.TimeZone;

public class ElapsedTimeFormatter {
	private static final long ONE_SEC=1000;
	private static final long ONE_MIN=ONE_SEC*60;
	private static final long ONE_HOUR=ONE_MIN*60;
	private static final long ONE_DAY=ONE_HOUR*24;
	// a month is counted as 31 days, a year as 365 days
	private static final long ONE_MONTH=ONE_DAY*31;
	/**
	 * The months branch ends at ONE_MONTH*12, which is 372 days, so 370 days prints as 11 months
	 * (370/31 truncated). Years start at 372 days, which prints as 1.
	 */
	private static final long ONE_YEAR=ONE_DAY*365;

	/**
	 * Every value formatted here is a long quotient, so this prints a plain whole number such as 0
	 * or 12, with no grouping separators.
	 */
	private static final DecimalFormat df=new DecimalFormat("#######################0.#################################");

	/**
	 * Long arguments widen to double here; NaN, both infinities and the two extreme double
	 * constants count as unusable.
	 */
	protected boolean isBad(double t) {
		return Double.isNaN(t)|| Double.isInfinite(t)||Double.MAX_VALUE==t||Double.MIN_VALUE==t;
	}

	/**
	 * When the default language is Spanish or French, AGO_TIME goes before the amount; for every
	 * other language it goes after.
	 */
	public String getFormattedTimeAgo(long timeInMillis) {
		if(isBad(timeInMillis))return "-";
		if(Language.DEFLANG_ID.equalsIgnoreCase("es") || Language.DEFLANG_ID.equalsIgnoreCase("fr")) {
			return Language.get("AGO_TIME")+" "+getFormattedTime(timeInMillis);
		}else {
			return getFormattedTime(timeInMillis)+" "+Language.get("AGO_TIME");
		}
	}
	public String getFormattedTimeIn(long timeInMillis) {
		if(isBad(timeInMillis))return "-";
		return Language.get("IN_TIME")+" "+getFormattedTime(timeInMillis);
	}

	/**
	 * Integer division truncates: 90000 ms is under ONE_HOUR and 90000/60000 is 1, so this prints
	 * 1 with UNIT_MINUTE. Singular keys appear only when the quotient is exactly 1, and zero and
	 * negative input land in the milliseconds branch.
	 */
	public String getFormattedTime(long timeInMillis) {
		if(isBad(timeInMillis))return "";
		if(timeInMillis<ONE_SEC) {
			if(timeInMillis==1) {
				return df.format(timeInMillis)+" "+Language.get("UNIT_MILLISECOND");
			}else {
				return df.format(timeInMillis)+" "+Language.get("UNIT_MILLISECONDS");
			}
		}else if(timeInMillis<ONE_MIN) {
			if(timeInMillis/ONE_SEC==1) {
				return df.format(timeInMillis/ONE_SEC)+" "+Language.get("UNIT_SECOND");
			}else {
				return df.format(timeInMillis/ONE_SEC)+" "+Language.get("UNIT_SECONDS");
			}
		}else if(timeInMillis<ONE_HOUR) {
			if(timeInMillis/ONE_MIN==1) {
				return df.format(timeInMillis/ONE_MIN)+" "+Language.get("UNIT_MINUTE");
			}else {
				return df.format(timeInMillis/ONE_MIN)+" "+Language.get("UNIT_MINUTES");
			}
		}else if(timeInMillis<ONE_DAY) {
			if(timeInMillis/ONE_HOUR==1) {
				return df.format(timeInMillis/ONE_HOUR)+" "+Language.get("UNIT_HOUR");
			}else {
				return df.format(timeInMillis/ONE_HOUR)+" "+Language.get("UNIT_HOURS");
			}
		}else if(timeInMillis<ONE_MONTH) {
			if(timeInMillis/ONE_DAY==1) {
				return df.format(timeInMillis/ONE_DAY)+" "+Language.get("UNIT_DAY");
			}else {
				return df.format(timeInMillis/ONE_DAY)+" "+Language.get("UNIT_DAYS");
			}
		}else if(timeInMillis>=ONE_MONTH&&timeInMillis<ONE_MONTH*12) {
			if(timeInMillis/ONE_MONTH==1) {
				return df.format(timeInMillis/ONE_MONTH)+" "+Language.get("UNIT_MONTH");
			}else {
				return df.format(timeInMillis/ONE_MONTH)+" "+Language.get("UNIT_MONTHS");
			}
		}else {
			if(timeInMillis/ONE_YEAR==1) {
				return df.format(timeInMillis/ONE_YEAR)+" "+Language.get("UNIT_YEAR");
			}else {
				return df.format(timeInMillis/ONE_YEAR)+" "+Language.get("UNIT_YEARS");
			}
		}
	}

	/**
	 * UTC keeps a duration under a day on its plain clock face with no local offset, so 3723000 ms
	 * reads 01:02:03 in the format without milliseconds.
	 */
	private static final SimpleDateFormat ABBREVIATED_TIME_FORMAT=new SimpleDateFormat("HH:mm:ss.SSS");
	private static final SimpleDateFormat ABBREVIATED_TIME_FORMAT_NOMS=new SimpleDateFormat("HH:mm:ss");

	static{
        ABBREVIATED_TIME_FORMAT.setTimeZone(TimeZone.getTimeZone("UTC"));
        ABBREVIATED_TIME_FORMAT_NOMS.setTimeZone(TimeZone.getTimeZone("UTC"));
	}

	/**
	 * Zero returns an empty string, which also ends the recursion. The four-way test amounts to
	 * below ONE_DAY, and such values print as a clock time. Larger values print whole days, months
	 * or years and recurse on the remainder, so 123123123 ms gives 1 with UNIT_DAY and then
	 * 10:12:03 for the 36723123 ms left. The result keeps a trailing space after its last part.
	 */
	public String getAbbreviatedFormattedTime(long timeInMillis,boolean useMS) {
		if(timeInMillis ==0) {
			return "";
		}
		if(isBad(timeInMillis))return "";

		String cur="";
		long remaining=0;
		if(timeInMillis<ONE_SEC||timeInMillis<ONE_MIN||timeInMillis<ONE_HOUR||timeInMillis<ONE_DAY) {
			if(useMS) {
				cur=ABBREVIATED_TIME_FORMAT.format(new Date(timeInMillis));
			}else {
				cur=ABBREVIATED_TIME_FORMAT_NOMS.format(new Date(timeInMillis));
			}
		}else {
			if(timeInMillis<ONE_MONTH) {
				if(timeInMillis/ONE_DAY==1) {
					cur=df.format(timeInMillis/ONE_DAY)+" "+Language.get("UNIT_DAY");
				}else {
					cur=df.format(timeInMillis/ONE_DAY)+" "+Language.get("UNIT_DAYS");
				}
				remaining=timeInMillis%ONE_DAY;
			}else if(timeInMillis>=ONE_MONTH&&timeInMillis<ONE_MONTH*12) {
				if(timeInMillis/ONE_MONTH==1) {
					cur=df.format(timeInMillis/ONE_MONTH)+" "+Language.get("UNIT_MONTH");
				}else {
					cur=df.format(timeInMillis/ONE_MONTH)+" "+Language.get("UNIT_MONTHS");
				}
				remaining=timeInMillis%ONE_MONTH;
			}else {
				if(timeInMillis/ONE_YEAR==1) {
					cur=df.format(timeInMillis/ONE_YEAR)+" "+Language.get("UNIT_YEAR");
				}else {
					cur=df.format(timeInMillis/ONE_YEAR)+" "+Language.get("UNIT_YEARS");
				}
				remaining=timeInMillis%ONE_YEAR;
			}
		}
		String nextBit=getAbbreviatedFormattedTime(remaining,useMS);

		return cur+" "+nextBit;
	}


	public String getCompleteFormattedTime(long timeInMillis) {
		return getCompleteFormattedTime(timeInMillis,true);
	}
	/**
	 * Each level prints one unit and recurses on the remainder until it reaches zero, then trims
	 * the joining space. For 123123123 ms this gives 1 day, 10 hours, 12 minutes, 3 seconds and
	 * 123 milliseconds, in localized words.
	 */
	public String getCompleteFormattedTime(long timeInMillis,boolean includeMillis) {
		if(timeInMillis ==0) {
			return "";
		}
		if(isBad(timeInMillis))return "";

		if(!includeMillis) {
			// Rounds down to whole seconds, so 123123123 becomes 123123000 and the text ends at 3
			// seconds. The remainders then carry no milliseconds, even though the recursion uses
			// the one-argument overload.
			timeInMillis=(ONE_SEC*(timeInMillis/ONE_SEC));
		}

		String cur="";
		long remaining=0;
		if(timeInMillis<ONE_SEC) {
			if(timeInMillis==1) {
				cur=df.format(timeInMillis)+" "+Language.get("UNIT_MILLISECOND");
			}else {
				cur=df.format(timeInMillis)+" "+Language.get("UNIT_MILLISECONDS");
			}
		}else if(timeInMillis<ONE_MIN) {
			if(timeInMillis/ONE_SEC==1) {
				cur=df.format(timeInMillis/ONE_SEC)+" "+Language.get("UNIT_SECOND");
			}else {
				cur=df.format(timeInMillis/ONE_SEC)+" "+Language.get("UNIT_SECONDS");
			}
			remaining=timeInMillis%(ONE_SEC);
		}else if(timeInMillis<ONE_HOUR) {
			if(timeInMillis/ONE_MIN==1) {
				cur=df.format(timeInMillis/ONE_MIN)+" "+Language.get("UNIT_MINUTE");
			}else {
				cur=df.format(timeInMillis/ONE_MIN)+" "+Language.get("UNIT_MINUTES");
			}
			remaining=timeInMillis%(ONE_MIN);
		}else if(timeInMillis<ONE_DAY) {
			if(timeInMillis/ONE_HOUR==1) {
				cur=df.format(timeInMillis/ONE_HOUR)+" "+Language.get("UNIT_HOUR");
			}else {
				cur=df.format(timeInMillis/ONE_HOUR)+" "+Language.get("UNIT_HOURS");
			}
			remaining=timeInMillis%(ONE_HOUR);
		}else if(timeInMillis<ONE_MONTH) {
			if(timeInMillis/ONE_DAY==1) {
				cur=df.format(timeInMillis/ONE_DAY)+" "+Language.get("UNIT_DAY");
			}else {
				cur=df.format(timeInMillis/ONE_DAY)+" "+Language.get("UNIT_DAYS");
			}
			remaining=timeInMillis%ONE_DAY;
		}else if(timeInMillis>=ONE_MONTH&&timeInMillis<ONE_MONTH*12) {
			if(timeInMillis/ONE_MONTH==1) {
				cur=df.format(timeInMillis/ONE_MONTH)+" "+Language.get("UNIT_MONTH");
			}else {
				cur=df.format(timeInMillis/ONE_MONTH)+" "+Language.get("UNIT_MONTHS");
			}
			remaining=timeInMillis%ONE_MONTH;
		}else {
			if(timeInMillis/ONE_YEAR==1) {
				cur=df.format(timeInMillis/ONE_YEAR)+" "+Language.get("UNIT_YEAR");
			}else {
				cur=df.format(timeInMillis/ONE_YEAR)+" "+Language.get("UNIT_YEARS");
			}
			remaining=timeInMillis%ONE_YEAR;
		}
		// A zero remainder returns an empty string, so 3600000 ms prints only 1 hour.
		String nextBit=getCompleteFormattedTime(remaining);

		return (cur+" "+nextBit).trim();
	}


	/**
	 * Loads the test bundle so Language.get can resolve the unit keys, then prints one span in all
	 * three styles.
	 */
	public static void main(String[] args) throws IOException {
		SafeResourceBundle.loadTestBundle();
		ElapsedTimeFormatter et=new ElapsedTimeFormatter();
		System.out.println(et.getCompleteFormattedTime(123123123));
		System.out.println(et.getCompleteFormattedTime(123123123,false));
		System.out.println(et.getAbbreviatedFormattedTime(123123123,false));
	}
}
