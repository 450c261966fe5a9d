/*
 * Formats numbers through shared, lock-guarded DecimalFormat instances, rounding and grouping
 * digits by thousands, and also holds several date patterns.
 */
package utils.progtools;

import java.text.DecimalFormat;
import java.text.SimpleDateFormat;

public class PrintingUtil
{
	/**
	 * DecimalFormat and SimpleDateFormat are not thread-safe; every shared formatter is used under
	 * this one lock. Example: df0(1234567.8) gives "1,234,568" and df2(1234.5) gives "1,234.5".
	 */
	static final Object df_LOCK = new Object();
	static final DecimalFormat df0 = new DecimalFormat("###,###,###,##0");	
	/**
	 * The optional "#" drops trailing zeros, so 2.0 gives "2" and 2.34 gives "2.3"; rounding is
	 * the DecimalFormat default, half-even.
	 */
	static final DecimalFormat df1 = new DecimalFormat("###,###,###,##0.#");	
	static final DecimalFormat df2 = new DecimalFormat("###,###,###,##0.##");
	/**
	 * All date patterns separate fields with hyphens only, with no spaces or colons, and format in
	 * the JVM's default time zone; "HH" is the 24-hour clock.
	 */
	static final SimpleDateFormat sdfYMD = new SimpleDateFormat("yyyy-MM-dd");
	static final SimpleDateFormat sdfYMDHM = new SimpleDateFormat("yyyy-MM-dd-HH-mm");
	static final SimpleDateFormat sdfYMDHMS = new SimpleDateFormat("yyyy-MM-dd-HH-mm-ss");
	static final SimpleDateFormat sdfYMDHMSS = new SimpleDateFormat("yyyy-MM-dd-HH-mm-ss-SSS");
	static final SimpleDateFormat sdfHMS = new SimpleDateFormat("HH-mm-ss");
	static final SimpleDateFormat sdfHMSS = new SimpleDateFormat("HH-mm-ss-SSS");
	
	
	/** "###,###,###,##0" (thread-safe) */
	public static String df0(double num)
	{synchronized(df_LOCK) {return df0.format(num);}};
	
	/** "###,###,###,##0.#" (thread-safe) */
	public static String df1(double num)
	{synchronized(df_LOCK) {return df1.format(num);}};
	
	/** "###,###,###,##0.##" (thread-safe) */
	public static String df2(double num)
	{synchronized(df_LOCK) {return df2.format(num);}};
	
}
