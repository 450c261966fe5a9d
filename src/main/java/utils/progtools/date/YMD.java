/*
 * Converts between date-time strings of six hyphen-separated fields (year, month, day, hour,
 * minute, second) and epoch milliseconds, in GMT or the default time zone. Parsing goes through
 * ymdToGC into a Calendar, and formatting goes through toYMD, which pads every field but the year
 * to two digits. Millisecond values are cut to whole seconds so that a string and its millisecond
 * value can be turned back into each other.
 */
package utils.progtools.date;

import java.util.Calendar;
import java.util.TimeZone;

/**
 * Utils to support reversible YMD STRING representations of dates and MILLIS since EPOCH
 */
public class YMD {


    public static long zeroMillis(long ms) {
        // Cuts toward zero, since % keeps the sign of ms: 1234 gives 1000 and -1234 gives -1000.
        return ms - (ms % 1000);
    }

    public static String getZeroYmd() {
        return "0-0-0-0-0-0";
    }

    public static boolean isZero(String ymd) {
        return getZeroYmd().equals(ymd);
    }

    public static long ymdToMillis(String ymd,
                                   boolean gmt) {
        // set() in ymdToGC leaves the millisecond field at the current time's value, so truncating
        // here makes the result depend only on the string.
        return YMD.zeroMillis(ymdToGC(ymd, gmt).getTimeInMillis());
    }

    public static String ymdAdd(String ymd,
                                boolean gmt,
                                int calField,
                                int count) {
        Calendar cal = ymdToGC(ymd, gmt);
        // Calendar.add carries into higher fields and clamps the day, e.g. adding 1 MONTH to
        // 2020-01-31 gives 2020-02-29.
        cal.add(calField, count);
        return YMD.toYMD(cal);
    }

    public static String gmtMillisToYmd(long millis) {
        Calendar c = Calendar.getInstance(TimeZone.getTimeZone("GMT"));
        c.setTimeInMillis(YMD.zeroMillis(millis));
        return YMD.toYMD(c);
    }

    public static Calendar ymdToGC(String ymd,
                                   boolean gmt) {
        String[] bits = ymd.split("-");
        Calendar c;
        if (gmt) {
            c = Calendar.getInstance(TimeZone.getTimeZone("GMT"));
        } else {
            c = Calendar.getInstance();
        }
        // Calendar months are zero-based, hence the -1; fewer than six fields throws
        // ArrayIndexOutOfBoundsException and a non-numeric field throws NumberFormatException.
        c.set(
                Integer.parseInt(bits[0]),
                Integer.parseInt(bits[1]) - 1,
                Integer.parseInt(bits[2]),
                Integer.parseInt(bits[3]),
                Integer.parseInt(bits[4]),
                Integer.parseInt(bits[5]));
        return c;
    }

    public static String toYMD(Calendar c) {
        StringBuilder builder = new StringBuilder();
        builder.append(c.get(Calendar.YEAR)).append("-");
        padAppend(builder, c.get(Calendar.MONTH) + 1).append("-");
        padAppend(builder, c.get(Calendar.DATE)).append("-");
        padAppend(builder, c.get(Calendar.HOUR_OF_DAY)).append("-");
        padAppend(builder, c.get(Calendar.MINUTE)).append("-");
        padAppend(builder, c.get(Calendar.SECOND));
        return builder.toString();
    }

    private static StringBuilder padAppend(StringBuilder builder, final int newAmount) {
        // Only single digits are padded, so 7 becomes "07" and 12 stays "12".
        if (newAmount < 10) {
            builder.append("0");
        }
        builder.append(newAmount);
        return builder;
    }
}
