/*
 * Builds long values by putting a fixed four-digit decimal prefix in front of the build date
 * digits and parsing the result. Each getter differs only in its prefix and reads BuildDate.YMD
 * then BuildDate.HMS.
 */
package com.syrorio;

/**
 * Magic numbers built from a fixed prefix followed by the build date and time.
 */
public class BuildDateUtil {

    public static long getFakeTechMagicBuildDate(long YMDHMS) {
        // Only the low 14 decimal digits of the argument are kept, and leading zeros are lost. For
        // example, 123456789012345 becomes 23456789012345, which parses as 792523456789012345,
        // while 5 gives 79255.
        return Long.parseLong("7925" + (YMDHMS % 100_000_000_000_000L));
    }

    public static long getTechMagicBuildDate() {
        // Long.parseLong throws NumberFormatException if the joined digits are not numeric or are
        // too large for a long.
        return Long.parseLong("7925" + BuildDate.YMD + BuildDate.HMS);
    }

    public static long getCustMagicBuildDate() {
        return Long.parseLong("6736" + BuildDate.YMD + BuildDate.HMS);
    }

    public static long getServiceMagicBuildDate() {
        return Long.parseLong("6501" + BuildDate.YMD + BuildDate.HMS);
    }

    public static long getPatchMagicBuildDate() {
        return Long.parseLong("8141" + BuildDate.YMD + BuildDate.HMS);
    }

    public static long getCondenserMagicBuildDate() {
        return Long.parseLong("9801" + BuildDate.YMD + BuildDate.HMS);
    }

}
