package utils.progtools;

import java.text.DecimalFormat;
import java.text.NumberFormat;
import java.text.ParseException;
import java.util.function.Function;

import valriza.progtools.DataUtilJW;

public class DataUtil extends DataUtilJW {
	private static final DecimalFormat spdf = new DecimalFormat("###,###,###,###,###,##0.#");

	private static final NumberFormat percentageFormat = NumberFormat.getPercentInstance();
	
	/**
	 * Parse a String that has a data capacity (eg 500mb or 2gb etc. - or 500 B) and return # of bytes</br>
	 * Will return best attempt output, and on -1 log fails.
	 * @param valueWithUnits
	 * @return
	 */
	public static long parseCapacity(String valueWithUnits){
		// Null or blank input gives 0, and unknown units give -1.
		if (valueWithUnits==null) return 0;
		valueWithUnits = valueWithUnits.toLowerCase();
		//Trim it first thing
		valueWithUnits = valueWithUnits.trim();
		
		if (valueWithUnits.length()==0) return 0;
		try {
			// A bare number such as "1536" is already a byte count and is returned truncated.
			return (long)Double.parseDouble(valueWithUnits);
		} catch (Throwable t){
			//else do nothing
		}

		long factor = 1;
		
		//If we have a non-number based num - take off the units and get unit
		int unitsLength = 2; //2 is default - for "mb" etc. Else 1 for "1 b" (single b)
		if (valueWithUnits.endsWith("kb")){
			factor = 1024;
		} else if (valueWithUnits.endsWith("mb")){
			factor = 1024*1024;
		} else if (valueWithUnits.endsWith("gb")){
			// 1024^3 = 1073741824 still fits in an int.
			factor = 1024*1024*1024;
		} else if (valueWithUnits.endsWith("tb")){
			// The 1024l makes the product long, since 1024^4 would overflow an int.
			factor = 1024*1024*1024 * 1024l;
		} else if (valueWithUnits.endsWith("k")){
			unitsLength = 1;
			factor = 1024;
		} else if (valueWithUnits.endsWith("m")){
			unitsLength = 1;
			factor = 1024*1024;
		} else if (valueWithUnits.endsWith("g")){
			unitsLength = 1;
			factor = 1024*1024*1024;
		} else if (valueWithUnits.endsWith("t")){
			unitsLength = 1;
			factor = 1024*1024*1024 * 1024l;
		} else if (valueWithUnits.endsWith("b")){
			unitsLength = 1;
			//do nothing except remove the b
		} else {
			System.out.println("[DataUtil] Unable to parse units '"+valueWithUnits+"'");
			//Don't know
			return -1;
		}

		valueWithUnits = valueWithUnits.substring(0, valueWithUnits.length()-unitsLength);
		valueWithUnits = valueWithUnits.trim();
		
		// For example, "1.5 mb" becomes "1.5" * 1048576 = 1572864.
		return (long)(parseDoubleBestAttempt(valueWithUnits)*factor);
	}
	public static String formatSensibleCapacity(long statSize){
		String metric = null;

		double size = statSize;

		if (size<1024) {
			metric="B";
		} else if (size<1024*1024) {
			metric="KB";
			size = size/1024.0;
		} else if (size<1024*1024*1024) {
			metric="MB";
			size = size/(1024.0*1024.0);
		} else {
			metric="GB";
			size = size/(1024.0*1024.0*1024.0);
		}

		// Whole values print with no decimals: 2048 gives "2 KB". 1536 gives "1.5 KB" with one
		// decimal place.
		if (size*10.0 % 10 ==0){
			return ((long)size)+" "+metric;
		} else {
			return spdf.format(size) + " "+metric;
		}
	}
	
	/**
	 * A fraction as a percentage in the default locale, for example 0.25 gives "25%".
	 */
	public static String getSensiblePercentage(double fraction){
		synchronized (percentageFormat) {
			return percentageFormat.format(fraction);
		}
	}

	/**
	 * Compare two ints.
	 * @param x
	 * @param y
	 * @return
	 */
	public static int compare(int x, int y){
		return Integer.compare(x, y);
	}
	
	/**
	 * Try to parse a double handling the full math format and inverted format. 
	 * @param value
	 * @return
	 */
	public static double parseDoubleBestAttempt(String value) {
		return parseNumberBestAttempt(value, Double::parseDouble, Number::doubleValue);
	}
	/**
	 * Generic for parseDoubleBestAttempt - T is usually Integer/Double or Long
	 * @param value
	 * @param directParse
	 * @param nfParse
	 * @return
	 */
	private static <T> T parseNumberBestAttempt(String value, Function<String, T> directParse, Function<Number, T> nfParse) {
		try {
			if (value==null) throw new NumberFormatException(""+value);
			// Spaces are removed first, so "1 000" parses as 1000.
			value = value.replaceAll(" ", "");
			return directParse.apply(value);
		} catch (NumberFormatException x) {
			if (value == null) throw x;
			else {
				// Falls back to the default locale's format, then to ',' as the decimal point. If
				// all of these fail, the first exception is rethrown.
				NumberFormat nf = NumberFormat.getInstance();
				try {
					return nfParse.apply(nf.parse(value));
				} catch (ParseException e) {
					try {
						return directParse.apply(value.replace(",", "."));
					} catch (Throwable t) {
						throw x;
					}
				}
			}
		}
	}	
}
