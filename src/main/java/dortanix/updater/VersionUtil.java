package dortanix.updater;

import java.text.ParseException;
import java.text.SimpleDateFormat;

/**
 * Stand-in for the launcher's version numbers.
 * Launcher versions are their build times written as digits: yyyyMMddHHmmss (or a leading part of
 * it, such as yyyyMMdd).
 */
public class VersionUtil
{
    /** @return the build time (ms) of a launcher version */
    public static long getTimeForVersion( long version )
    {
        String digits = Long.toString(version);
        try
        {
            SimpleDateFormat format = new SimpleDateFormat("yyyyMMddHHmmss".substring(0, Math.min(14, digits.length())));
            format.setLenient(false);
            return format.parse(digits).getTime();
        }
        catch (ParseException x)
        {
            throw new IllegalArgumentException("Not a launcher version: " + version, x);
        }
    }
}
